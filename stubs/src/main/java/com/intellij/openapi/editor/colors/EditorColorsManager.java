// Stand-in for the IDE platform's EditorColorsManager: gives the global scheme, which here styles nothing.
package com.intellij.openapi.editor.colors;

public class EditorColorsManager {
  private static final EditorColorsManager INSTANCE = new EditorColorsManager();

  public static EditorColorsManager getInstance() {
    return INSTANCE;
  }

  public EditorColorsScheme getSchemeForCurrentUITheme() {
    return getGlobalScheme();
  }

  /** The scheme never changes here, so the listener is never told anything. */
  public void addEditorColorsListener(EditorColorsListener listener, com.intellij.openapi.Disposable parentDisposable) {
  }

  public EditorColorsScheme getGlobalScheme() {
    return () -> "Default";
  }
}
