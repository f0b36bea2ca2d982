// Stand-in for the database plug-in's MysqlCollation: a collation of MySQL in a database model.
package com.intellij.database.model.mysql;

import com.intellij.database.model.basic.BasicSchemaObject;

public interface MysqlCollation extends BasicSchemaObject {
  default Boolean getDefaultForCharset() { return null; }

  default String getCharset() { return null; }
}
