// Stand-in for the IDE platform's TargetElementUtilBase: the element named or referenced at the editor caret of a file
// the editor's document belongs to.
package com.intellij.codeInsight;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReference;

public class TargetElementUtilBase {
  public static final int REFERENCED_ELEMENT_ACCEPTED = 0x01;
  public static final int ELEMENT_NAME_ACCEPTED = 0x02;

  /** With REFERENCED_ELEMENT_ACCEPTED, what the reference at the caret resolves to; else, with ELEMENT_NAME_ACCEPTED, the named
   * element around the caret. */
  public static PsiElement findTargetElement(Editor editor, int flags) {
    if (editor == null || editor.getProject() == null) return null;
    PsiFile file = PsiDocumentManager.getInstance(editor.getProject()).getPsiFile(editor.getDocument());
    if (file == null) return null;
    int offset = editor.getCaretModel().getOffset();
    if ((flags & REFERENCED_ELEMENT_ACCEPTED) != 0) {
      // The innermost element around the caret with a reference over it, as go to declaration finds it.
      for (PsiElement e = file.findElementAt(offset); e != null && e != file; e = e.getParent()) {
        for (PsiReference reference : e.getReferences()) {
          PsiElement target = reference.getRangeInElement().shiftRight(e.getTextRange().getStartOffset()).containsOffset(offset) ? reference.resolve() : null;
          if (target != null) return target;
        }
      }
    }
    if ((flags & ELEMENT_NAME_ACCEPTED) == 0) return null;
    for (PsiElement e = file.findElementAt(offset); e != null && e != file; e = e.getParent()) {
      if (e instanceof PsiNamedElement) return e;
    }
    return null;
  }
}
