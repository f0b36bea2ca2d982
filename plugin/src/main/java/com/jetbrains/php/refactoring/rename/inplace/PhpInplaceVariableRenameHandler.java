/*
 * Enables in-place renaming for PHP variables, PHPDoc variables, goto labels and parameters not
 * declared inside a method, creating a PhpVariableInplaceRenamer for the chosen element. Its
 * parameter test is the exact opposite of the one in PhpFieldInplaceRenameHandler, so parameters
 * of functions and closures come here while method parameters go there.
 */
package com.jetbrains.php.refactoring.rename.inplace;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.refactoring.rename.inplace.VariableInplaceRenameHandler;
import com.intellij.refactoring.rename.inplace.VariableInplaceRenamer;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpGotoLabel;
import com.jetbrains.php.lang.psi.elements.Variable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpInplaceVariableRenameHandler extends VariableInplaceRenameHandler {
  @Override
  protected boolean isAvailable(PsiElement element, Editor editor, PsiFile file) {
    // When the editor setting disables in-place variable renaming, no element is offered.
    if (!editor.getSettings().isVariableInplaceRenameEnabled()) return false;
    if (element instanceof Parameter) {
      // Returns true only when no ancestor of the parameter is a Method.
      return PhpPsiUtil.getParentByCondition(element, Method.INSTANCEOF) == null;
    }
    return element instanceof Variable || element instanceof PhpDocVariable || element instanceof PhpGotoLabel;
  }

  @Nullable
  @Override
  protected VariableInplaceRenamer createRenamer(@NotNull PsiElement elementToRename, Editor editor) {
    // The cast relies on isAvailable having accepted only named PSI kinds.
    return new PhpVariableInplaceRenamer((PsiNamedElement)elementToRename, editor);
  }
}
