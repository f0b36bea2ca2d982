// Stand-in for the database plug-in's OraMatLog: a mat log of Oracle in a database model.
package com.intellij.database.model.oracle;

import com.intellij.database.model.basic.BasicSchemaObject;

public interface OraMatLog extends BasicSchemaObject {
  default String withOptions() { return null; }

  default OraTable getTable() { return null; }
}
