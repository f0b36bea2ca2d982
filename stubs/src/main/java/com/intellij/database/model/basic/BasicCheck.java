// Stand-in for the database plug-in's BasicCheck: a check constraint.
package com.intellij.database.model.basic;

public interface BasicCheck extends BasicConstraint {
  default String getPredicate() { return null; }
}
