// Stand-in for the database plug-in's RedshiftMetaModel: the object kinds of Redshift models.
package com.intellij.database.model.redshift;

import com.intellij.database.model.MetaModel;

public final class RedshiftMetaModel {
  public static final MetaModel META = new MetaModel() { };

  private RedshiftMetaModel() {
  }
}
