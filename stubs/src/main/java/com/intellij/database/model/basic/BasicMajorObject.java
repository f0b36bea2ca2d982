// Stand-in for the database plug-in's BasicMajorObject: an object that owns minor objects.
package com.intellij.database.model.basic;

public interface BasicMajorObject<P extends BasicElement> extends BasicNamedElement {
}
