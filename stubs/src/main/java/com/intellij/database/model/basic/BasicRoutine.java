// Stand-in for the database plug-in's BasicRoutine: a stored routine.
package com.intellij.database.model.basic;

import com.intellij.database.model.DasObject;
import com.intellij.database.model.DasRoutine;

/**
 * Routine kind and comment default to null here.
 */
public interface BasicRoutine extends BasicSchemaObject, BasicSourceAware, DasRoutine {
  @Override
  default Kind getRoutineKind() { return null; }

  @Override
  default String getComment() { return null; }

  @Override
  default DasObject getDasParent() { return getParent() instanceof DasObject ? (DasObject)getParent() : null; }
}
