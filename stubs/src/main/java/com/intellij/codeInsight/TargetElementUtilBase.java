// Stand-in for the IDE platform's TargetElementUtilBase: the element named or referenced at the editor caret of a file
// the editor's document belongs to, with the say of the targetElementEvaluator registered for the file's language.
package com.intellij.codeInsight;

import com.intellij.lang.LanguageExtension;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNameIdentifierOwner;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReference;

public class TargetElementUtilBase {
  public static final int REFERENCED_ELEMENT_ACCEPTED = 0x01;
  public static final int ELEMENT_NAME_ACCEPTED = 0x02;

  private static final LanguageExtension<TargetElementEvaluatorEx2> EVALUATORS = new LanguageExtension<>("targetElementEvaluator");

  /** With REFERENCED_ELEMENT_ACCEPTED, what the reference at the caret stands for; else, with ELEMENT_NAME_ACCEPTED, the named
   * element whose name the caret touches. A caret just after a name counts as on it. */
  public static PsiElement findTargetElement(Editor editor, int flags) {
    if (editor == null || editor.getProject() == null) return null;
    PsiFile file = PsiDocumentManager.getInstance(editor.getProject()).getPsiFile(editor.getDocument());
    if (file == null) return null;
    int offset = editor.getCaretModel().getOffset();
    PsiElement target = findTargetElement(file, offset, flags);
    return target != null || offset == 0 ? target : findTargetElement(file, offset - 1, flags);
  }

  private static PsiElement findTargetElement(PsiFile file, int offset, int flags) {
    TargetElementEvaluatorEx2 evaluator = EVALUATORS.forLanguage(file.getLanguage());
    PsiElement leaf = file.findElementAt(offset);
    if ((flags & REFERENCED_ELEMENT_ACCEPTED) != 0) {
      // The innermost element around the caret with a reference over it, as go to declaration finds it.
      for (PsiElement e = leaf; e != null && e != file; e = e.getParent()) {
        for (PsiReference reference : e.getReferences()) {
          TextRange range = reference.getRangeInElement().shiftRight(e.getTextRange().getStartOffset());
          if (!range.containsOffset(offset)) continue;
          PsiElement target = evaluator == null ? null : evaluator.getElementByReference(reference, flags);
          if (target == null) target = named(reference.resolve(), range.substring(file.getText()));
          if (target != null) return target;
        }
      }
    }
    if ((flags & ELEMENT_NAME_ACCEPTED) == 0 || leaf == null) return null;
    PsiElement named = evaluator == null ? null : evaluator.getNamedElement(leaf);
    if (named != null) return named;
    for (PsiElement e = leaf; e != null && e != file; e = e.getParent()) {
      PsiElement name = e instanceof PsiNameIdentifierOwner owner ? owner.getNameIdentifier() : null;
      if (name != null && name.getTextRange().containsOffset(offset)) return e;
    }
    return null;
  }

  /** What a reference of that name resolves to, or the element around it of that name (the class of the constructor that
   * "new Point(" resolves to). */
  private static PsiElement named(PsiElement resolved, String name) {
    for (PsiElement e = resolved; e != null && !(e instanceof PsiFile); e = e.getParent()) {
      if (e instanceof PsiNamedElement named && name.equalsIgnoreCase(named.getName())) return e;
    }
    return resolved;
  }
}
