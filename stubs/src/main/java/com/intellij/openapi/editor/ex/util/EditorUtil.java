// Stand-in for the IDE platform's EditorUtil: editor helpers; the editor font is the plain monospaced font.
package com.intellij.openapi.editor.ex.util;

import java.awt.Font;

public final class EditorUtil {
  /** Whether the wheel event asks to change the font size (Ctrl held). */
  public static boolean isChangeFontSize(java.awt.event.MouseWheelEvent e) {
    return e.isControlDown();
  }

  private EditorUtil() {
  }

  public static Font getEditorFont() {
    return new Font(Font.MONOSPACED, Font.PLAIN, 12);
  }
}
