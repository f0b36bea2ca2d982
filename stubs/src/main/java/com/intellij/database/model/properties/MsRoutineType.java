// Stand-in for the database plug-in's MsRoutineType: a model property value.
package com.intellij.database.model.properties;

public enum MsRoutineType {
  PROCEDURE, SCALAR_FUNCTION, TABLE_FUNCTION, INLINE_TABLE_FUNCTION
}
