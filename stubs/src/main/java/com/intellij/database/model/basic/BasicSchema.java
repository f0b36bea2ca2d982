// Stand-in for the database plug-in's BasicSchema: a schema, possibly the current one of its database.
package com.intellij.database.model.basic;

public interface BasicSchema extends BasicNamedElement {
  BasicDatabase getDatabase();

  boolean isCurrent();
}
