/*
 * Registers the PHP handlers for the IDE's refactoring actions. Each getter overrides a
 * RefactoringSupportProvider hook and builds a new handler object on every call, so no handler
 * state carries over between invocations. The hooks covered are introduce variable, constant,
 * field and parameter, pull up, push down, extract method, extract interface and change signature.
 * In-place rename is reported as unavailable for every element and context.
 */
package com.jetbrains.php.refactoring;

import com.intellij.lang.refactoring.RefactoringSupportProvider;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.RefactoringActionHandler;
import com.intellij.refactoring.changeSignature.ChangeSignatureHandler;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeSignatureHandler;
import com.jetbrains.php.refactoring.extract.extractInterface.PhpExtractInterfaceHandler;
import com.jetbrains.php.refactoring.extractMethod.PhpExtractMethodHandler;
import com.jetbrains.php.refactoring.introduce.introduceConstant.PhpIntroduceConstantHandler;
import com.jetbrains.php.refactoring.introduce.introduceField.PhpIntroduceFieldHandler;
import com.jetbrains.php.refactoring.introduce.introduceParameter.PhpIntroduceParameterHandler;
import com.jetbrains.php.refactoring.introduce.introduceVariable.PhpIntroduceVariableHandler;
import com.jetbrains.php.refactoring.pullPush.pullUp.PhpPullUpHandler;
import com.jetbrains.php.refactoring.pushDown.PhpPushDownHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpRefactoringSupportProvider extends RefactoringSupportProvider {
  @Override
  public RefactoringActionHandler getIntroduceVariableHandler() {
    return new PhpIntroduceVariableHandler();
  }

  @Override
  public boolean isInplaceRenameAvailable(@NotNull PsiElement element, PsiElement context) {
    // Both arguments are ignored, and false is answered for any element, so PHP renames never take
    // the in-place path through this provider.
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

  @Nullable
  @Override
  public RefactoringActionHandler getIntroduceParameterHandler() {
    // Declared @Nullable as the hook allows, yet a new handler is returned on every call.
    return new PhpIntroduceParameterHandler();
  }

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

  @Nullable
  @Override
  public RefactoringActionHandler getExtractInterfaceHandler() {
    return new PhpExtractInterfaceHandler();
  }

  @Override
  public ChangeSignatureHandler getChangeSignatureHandler() {
    // Unlike the other getters, this returns a ChangeSignatureHandler, the narrower type the
    // platform hook declares for signature changes.
    return new PhpChangeSignatureHandler();
  }
}
