// Stand-in for the database plug-in's BasicMinorObject: an object that belongs to a major object (a table's index, key, trigger).
package com.intellij.database.model.basic;

public interface BasicMinorObject extends BasicNamedElement {
  default BasicMajorObject<?> getMajorObject() { return getParent() instanceof BasicMajorObject ? (BasicMajorObject<?>)getParent() : null; }
}
