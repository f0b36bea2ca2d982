// Stand-in for the database plug-in's RedshiftExternalSchema: a external schema of Redshift in a database model.
package com.intellij.database.model.redshift;

import com.intellij.database.model.basic.BasicSchemaObject;

public interface RedshiftExternalSchema extends BasicSchemaObject {
  default String getDatabase() { return null; }

  default String getIamRole() { return null; }
}
