// Stand-in for the database plug-in's BasicOverloadable: an element that may share its name with overloads.
package com.intellij.database.model.basic;

public interface BasicOverloadable extends BasicNamedElement {
}
