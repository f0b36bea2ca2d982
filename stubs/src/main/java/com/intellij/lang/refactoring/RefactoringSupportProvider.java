// Stand-in for the IDE platform's RefactoringSupportProvider: the refactoring handlers a language offers (none by default).
package com.intellij.lang.refactoring;

import com.intellij.psi.PsiElement;
import com.intellij.refactoring.RefactoringActionHandler;

public abstract class RefactoringSupportProvider {
  public boolean isInplaceRenameAvailable(PsiElement element, PsiElement context) {
    return false;
  }

  public RefactoringActionHandler getIntroduceVariableHandler() {
    return null;
  }

  public RefactoringActionHandler getIntroduceConstantHandler() {
    return null;
  }

  public RefactoringActionHandler getIntroduceFieldHandler() {
    return null;
  }

  public RefactoringActionHandler getIntroduceParameterHandler() {
    return null;
  }

  public RefactoringActionHandler getPullUpHandler() {
    return null;
  }

  public RefactoringActionHandler getPushDownHandler() {
    return null;
  }

  public RefactoringActionHandler getExtractMethodHandler() {
    return null;
  }

  public RefactoringActionHandler getExtractInterfaceHandler() {
    return null;
  }

  public com.intellij.refactoring.changeSignature.ChangeSignatureHandler getChangeSignatureHandler() {
    return null;
  }
}
