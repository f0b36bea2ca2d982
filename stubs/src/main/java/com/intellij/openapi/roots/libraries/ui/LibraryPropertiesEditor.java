// Stand-in for the IDE platform's LibraryPropertiesEditor: the form that edits a library's properties.
package com.intellij.openapi.roots.libraries.ui;

public abstract class LibraryPropertiesEditor {
}
