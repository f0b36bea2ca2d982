// Stand-in for the IDE platform's TargetElementUtil: the reference at the editor caret (or at an offset) in the file the
// editor's document belongs to.
package com.intellij.codeInsight;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;

public class TargetElementUtil {
  public static PsiReference findReference(Editor editor) {
    return editor == null ? null : findReference(editor, editor.getCaretModel().getOffset());
  }

  /** The reference at the offset; a caret just after a name counts as on it. */
  public static PsiReference findReference(Editor editor, int offset) {
    if (editor == null || editor.getProject() == null) return null;
    PsiFile file = PsiDocumentManager.getInstance(editor.getProject()).getPsiFile(editor.getDocument());
    if (file == null) return null;
    PsiReference reference = file.findReferenceAt(offset);
    return reference != null || offset == 0 ? reference : file.findReferenceAt(offset - 1);
  }
}
