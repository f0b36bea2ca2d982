/*
 * Supplies PHP handlers for the platform's introduce-variable, introduce-constant, introduce-field
 * and extract-method refactorings, and turns off in-place rename for every element.
 */
package com.jetbrains.php.refactoring;

import com.intellij.lang.refactoring.RefactoringSupportProvider;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.RefactoringActionHandler;
import com.jetbrains.php.refactoring.extractMethod.PhpExtractMethodHandler;
import com.jetbrains.php.refactoring.introduce.introduceConstant.PhpIntroduceConstantHandler;
import com.jetbrains.php.refactoring.introduce.introduceField.PhpIntroduceFieldHandler;
import com.jetbrains.php.refactoring.introduce.introduceVariable.PhpIntroduceVariableHandler;

public class PhpRefactoringSupportProvider extends RefactoringSupportProvider{

  @Override
  public RefactoringActionHandler getIntroduceVariableHandler() {
    // Each call builds a new handler, so no handler state carries over between invocations.
    return new PhpIntroduceVariableHandler();
  }

  @Override
  public boolean isInplaceRenameAvailable(PsiElement elementToRename, PsiElement context) {
    // Returning false for every element and context means PHP renames never edit the name inline
    // in the editor.
    return false;
  }

  @Override
  public RefactoringActionHandler getIntroduceConstantHandler() {
    return new PhpIntroduceConstantHandler();
  }

  @Override
  public RefactoringActionHandler getIntroduceFieldHandler() {
    return new PhpIntroduceFieldHandler();
  }

  @Override
  public RefactoringActionHandler getExtractMethodHandler() {
    return new PhpExtractMethodHandler();
  }

}
