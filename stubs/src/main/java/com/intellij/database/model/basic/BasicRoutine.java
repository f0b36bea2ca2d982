// Stand-in for the database plug-in's BasicRoutine: a stored routine.
package com.intellij.database.model.basic;

import com.intellij.database.model.DasRoutine;

public interface BasicRoutine extends BasicSchemaObject, BasicSourceAware, DasRoutine {
  @Override
  default Kind getRoutineKind() { return null; }
}
