// Stand-in for the IDE platform's ChangeSignatureHandler: starts change signature on the member at the caret or given.
package com.intellij.refactoring.changeSignature;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.refactoring.RefactoringActionHandler;
import org.jetbrains.annotations.Nullable;

public interface ChangeSignatureHandler extends RefactoringActionHandler {
  String REFACTORING_NAME = "Change Signature";

  @Nullable PsiElement findTargetMember(PsiFile file, Editor editor);

  @Nullable PsiElement findTargetMember(PsiElement element);

  String getTargetNotFoundMessage();
}
