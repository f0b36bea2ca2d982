// Stand-in for the IDE platform's EditorHelper: opens an element's file in an editor; the stand-in opens nothing.
package com.intellij.ide.util;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;

public final class EditorHelper {
  private EditorHelper() {
  }

  public static Editor openInEditor(PsiElement element) {
    return null;
  }

  public static void openInEditor(PsiElement element, boolean switchToText, boolean focusEditor) {
  }
}
