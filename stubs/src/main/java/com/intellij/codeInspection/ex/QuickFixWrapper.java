// Stand-in for the IDE platform's QuickFixWrapper: offers a quick fix of a problem as an intention.
package com.intellij.codeInspection.ex;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

public final class QuickFixWrapper implements IntentionAction {
  private final ProblemDescriptor myDescriptor;
  private final LocalQuickFix myFix;

  private QuickFixWrapper(ProblemDescriptor descriptor, LocalQuickFix fix) {
    myDescriptor = descriptor;
    myFix = fix;
  }

  public static IntentionAction wrap(ProblemDescriptor descriptor, LocalQuickFix fix) {
    return new QuickFixWrapper(descriptor, fix);
  }

  @Override
  public String getText() {
    return myFix.getName();
  }

  @Override
  public String getFamilyName() {
    return myFix.getFamilyName();
  }

  @Override
  public boolean isAvailable(Project project, Editor editor, PsiFile file) {
    return myDescriptor.getPsiElement() != null && myDescriptor.getPsiElement().isValid();
  }

  @Override
  public void invoke(Project project, Editor editor, PsiFile file) {
    // Here only the fix runs; the platform wrapper, after applying it, also restarts code analysis
    // and marks for undo any other file the fix changed.
    myFix.applyFix(project, myDescriptor);
  }

  @Override
  public boolean startInWriteAction() {
    return myFix.startInWriteAction();
  }
}
