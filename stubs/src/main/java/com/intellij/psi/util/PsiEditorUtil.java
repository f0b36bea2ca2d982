// Stand-in for the IDE platform's PsiEditorUtil: the editor showing an element (no editors are shown here).
package com.intellij.psi.util;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;

public final class PsiEditorUtil {
  private PsiEditorUtil() {
  }

  public static Editor findEditor(PsiElement element) {
    return null;
  }
}
