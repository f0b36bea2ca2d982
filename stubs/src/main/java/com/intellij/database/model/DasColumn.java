// Stand-in for the database plug-in's DasColumn: a column of a table.
package com.intellij.database.model;

public interface DasColumn extends DasTableChild {
  default boolean isNotNull() { return false; }

  /** The default value as SQL text, or null. */
  default String getDefault() { return null; }

  /** Marks a column may have in its table. */
  enum Attribute { PRIMARY_KEY, CANDIDATE_KEY, FOREIGN_KEY, INDEX, AUTO_GENERATED, COMPUTED }
}
