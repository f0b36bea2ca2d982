// Stand-in for the database plug-in's BasicKey: a primary or unique key.
package com.intellij.database.model.basic;

public interface BasicKey extends BasicConstraint {
  default boolean isPrimary() { return false; }

  default BasicIndex getUnderlyingIndex() { return null; }
}
