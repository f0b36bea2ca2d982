// Stand-in for the IDE platform's EditorWindow: an editor over an injected fragment, inside a host editor.
package com.intellij.injected.editor;

import com.intellij.openapi.editor.Editor;

import org.jetbrains.annotations.NotNull;

public interface EditorWindow extends Editor {
  @NotNull
  Editor getDelegate();
}
