// Stand-in for the IDE platform's EditorSettingsExternalizable: the editor options the user set; here their defaults.
package com.intellij.openapi.editor.ex;

public class EditorSettingsExternalizable {
  private static final EditorSettingsExternalizable INSTANCE = new EditorSettingsExternalizable();

  public static EditorSettingsExternalizable getInstance() {
    return INSTANCE;
  }

  /** Whether inlining a local variable from one of its uses asks first; on by default. */
  public boolean isWheelFontChangeEnabled() {
    return false;
  }

  public boolean isShowInlineLocalDialog() {
    return true;
  }
}
