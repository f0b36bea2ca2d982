// Stand-in for the IDE platform's TargetElementUtilBase: the element named or referenced at the editor caret; here
// the named element around the caret of a file the editor's document belongs to.
package com.intellij.codeInsight;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;

public class TargetElementUtilBase {
  public static final int REFERENCED_ELEMENT_ACCEPTED = 0x01;
  public static final int ELEMENT_NAME_ACCEPTED = 0x02;

  /** With ELEMENT_NAME_ACCEPTED, the named element whose name the caret is on; references are not resolved here. */
  public static PsiElement findTargetElement(Editor editor, int flags) {
    if (editor == null || editor.getProject() == null || (flags & ELEMENT_NAME_ACCEPTED) == 0) return null;
    PsiFile file = PsiDocumentManager.getInstance(editor.getProject()).getPsiFile(editor.getDocument());
    if (file == null) return null;
    int offset = editor.getCaretModel().getOffset();
    for (PsiElement e = file.findElementAt(offset); e != null && e != file; e = e.getParent()) {
      if (e instanceof PsiNamedElement) return e;
    }
    return null;
  }
}
