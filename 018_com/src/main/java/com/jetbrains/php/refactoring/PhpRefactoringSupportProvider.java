/*
 * Plugs PHP into the platform's refactoring framework by handing out the PHP handlers for
 * introduce variable, introduce constant, introduce field, pull up, push down, extract method and
 * change signature. Each getter builds a new handler on every call, so no handler state is shared
 * between invocations.
 */
package com.jetbrains.php.refactoring;

import com.intellij.lang.refactoring.RefactoringSupportProvider;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.RefactoringActionHandler;
import com.intellij.refactoring.changeSignature.ChangeSignatureHandler;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeSignatureHandler;
import com.jetbrains.php.refactoring.extractMethod.PhpExtractMethodHandler;
import com.jetbrains.php.refactoring.introduce.introduceConstant.PhpIntroduceConstantHandler;
import com.jetbrains.php.refactoring.introduce.introduceField.PhpIntroduceFieldHandler;
import com.jetbrains.php.refactoring.introduce.introduceVariable.PhpIntroduceVariableHandler;
import com.jetbrains.php.refactoring.pullPush.pullUp.PhpPullUpHandler;
import com.jetbrains.php.refactoring.pullPush.pushDown.PhpPushDownHandler;

import org.jetbrains.annotations.Nullable;

/**
 * @see RefactoringSupportProvider
 */
public class PhpRefactoringSupportProvider extends RefactoringSupportProvider {
  @Override
  public RefactoringActionHandler getIntroduceVariableHandler() {
    return new PhpIntroduceVariableHandler();
  }

  /**
   * Returns false for every element and context, so this provider never offers in-place rename.
   */
  @Override
  public boolean isInplaceRenameAvailable(final PsiElement element, final PsiElement context) {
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

  /**
   * Despite the nullable marker, a handler is always returned.
   */
  @Nullable
  @Override
  public RefactoringActionHandler getPullUpHandler() {
    return new PhpPullUpHandler();
  }

  @Override
  public RefactoringActionHandler getPushDownHandler() {
    return new PhpPushDownHandler();
  }

  @Override
  public RefactoringActionHandler getExtractMethodHandler() {
    return new PhpExtractMethodHandler();
  }
  
  @Override
  public ChangeSignatureHandler getChangeSignatureHandler() {
    return new PhpChangeSignatureHandler();
  }
}
