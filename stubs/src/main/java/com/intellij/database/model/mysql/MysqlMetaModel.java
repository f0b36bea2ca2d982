// Stand-in for the database plug-in's MysqlMetaModel: the object kinds of MySQL models.
package com.intellij.database.model.mysql;

import com.intellij.database.model.MetaModel;

public final class MysqlMetaModel {
  public static final MetaModel META = new MetaModel() { };

  private MysqlMetaModel() {
  }
}
