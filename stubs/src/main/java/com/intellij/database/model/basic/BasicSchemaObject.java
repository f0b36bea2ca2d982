// Stand-in for the database plug-in's BasicSchemaObject: an object that lives directly in a schema.
package com.intellij.database.model.basic;

public interface BasicSchemaObject extends BasicNamedElement {
  default BasicSchema getSchema() { return getParent() instanceof BasicSchema ? (BasicSchema)getParent() : null; }
}
