// Stand-in for the IDE platform's HintManager: shows short hints in an editor; here each hint is printed and the last
// one kept.
package com.intellij.codeInsight.hint;

import com.intellij.openapi.editor.Editor;

public class HintManager {
  private static final HintManager INSTANCE = new HintManager();
  private volatile String myLastHint;

  public static HintManager getInstance() {
    return INSTANCE;
  }

  public void showErrorHint(Editor editor, String text) {
    showInformationHint(editor, text);
  }

  public void showInformationHint(Editor editor, String text) {
    myLastHint = text;
    System.out.println(text);
  }

  /** The text of the last hint shown, or null. */
  public String getLastHint() {
    return myLastHint;
  }
}
