// Stand-in for the database plug-in's BasicSchemaObject: an object that lives directly in a schema (a major object: table, view, sequence, routine, ...).
package com.intellij.database.model.basic;

public interface BasicSchemaObject extends BasicMajorObject<BasicElement> {
  default BasicSchema getSchema() { return getParent() instanceof BasicSchema ? (BasicSchema)getParent() : null; }
}
