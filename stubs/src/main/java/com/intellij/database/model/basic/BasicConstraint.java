// Stand-in for the database plug-in's BasicConstraint: a table constraint.
package com.intellij.database.model.basic;

public interface BasicConstraint extends BasicColumniation {
  default boolean isDeferrable() { return false; }

  default boolean isInitiallyDeferred() { return false; }
}
