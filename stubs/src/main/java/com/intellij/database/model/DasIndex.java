// Stand-in for the database plug-in's DasIndex: an index of a table.
package com.intellij.database.model;

public interface DasIndex extends DasTableChild {
  default boolean isUnique() { return false; }
}
