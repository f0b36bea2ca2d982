// Stand-in for the IDE platform's TargetElementUtil: the reference at the editor caret; none is found here.
package com.intellij.codeInsight;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiReference;

public class TargetElementUtil {
  public static PsiReference findReference(Editor editor) {
    return null;
  }


  public static PsiReference findReference(Editor editor, int offset) {
    return null;
  }
}
