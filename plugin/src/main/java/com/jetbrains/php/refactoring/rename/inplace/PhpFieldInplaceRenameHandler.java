/*
 * Chooses the member-style in-place rename for PHP fields and for parameters declared inside a
 * method, creating a PhpFieldInplaceRenamer for them. Other parameters are left to
 * PhpInplaceVariableRenameHandler, whose test is the exact opposite, so a parameter matches only
 * one of the two handlers.
 */
package com.jetbrains.php.refactoring.rename.inplace;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNameIdentifierOwner;
import com.intellij.refactoring.rename.inplace.MemberInplaceRenameHandler;
import com.intellij.refactoring.rename.inplace.MemberInplaceRenamer;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;

import org.jetbrains.annotations.NotNull;

public class PhpFieldInplaceRenameHandler extends MemberInplaceRenameHandler {
  @Override
  protected boolean isAvailable(PsiElement element, Editor editor, PsiFile file) {
    // If in-place renaming is turned off in the editor settings, nothing is offered, even for
    // fields.
    if (!editor.getSettings().isVariableInplaceRenameEnabled()) return false;
    if (element instanceof Parameter) {
      // A parameter qualifies when any ancestor, not just the nearest one, is a Method.
      return PhpPsiUtil.getParentByCondition(element, Method.INSTANCEOF) != null;
    }
    return element instanceof Field;
  }

  @NotNull
  @Override
  protected MemberInplaceRenamer createMemberRenamer(@NotNull PsiElement element, PsiNameIdentifierOwner elementToRename, Editor editor) {
    return new PhpFieldInplaceRenamer(elementToRename, element, editor);
  }
}
