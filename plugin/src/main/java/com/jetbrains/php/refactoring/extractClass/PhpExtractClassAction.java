/*
 * Offers the Extract Class refactoring as an action whose enablement check and work both go to one
 * shared PhpExtractClassHandler.
 */
package com.jetbrains.php.refactoring.extractClass;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.RefactoringActionHandler;
import com.intellij.refactoring.actions.BaseRefactoringAction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpExtractClassAction extends BaseRefactoringAction {
  private final PhpExtractClassHandler myExtractClassHandler = new PhpExtractClassHandler();

  @Override
  protected boolean isAvailableInEditorOnly() {
    // Returning false lets the action be offered outside an editor as well, on a selection of
    // elements.
    return false;
  }

  @Override
  protected boolean isEnabledOnElements(PsiElement @NotNull [] elements) {
    return myExtractClassHandler.isEnabledOnElements(elements);
  }

  @Override
  protected @Nullable RefactoringActionHandler getHandler(@NotNull DataContext dataContext) {
    return myExtractClassHandler;
  }
}
