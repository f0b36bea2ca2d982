// Stand-in for the IDE platform's EditorSettings: the options of one editor, at their defaults.
package com.intellij.openapi.editor;

public interface EditorSettings {
  /** Renames may be typed in place in the editor (the default). */
  default boolean isVariableInplaceRenameEnabled() {
    return true;
  }
}
