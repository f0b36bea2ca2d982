// Stand-in for the IDE platform's LibraryEditorComponent: the library editor a properties editor is shown in.
package com.intellij.openapi.roots.libraries.ui;

public interface LibraryEditorComponent<P> {
}
