// Stand-in for the IDE platform's IntentionAndQuickFixAction: one fix offered both as an intention and as a quick fix.
package com.intellij.codeInspection;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public abstract class IntentionAndQuickFixAction implements LocalQuickFix, IntentionAction {
  @Override
  public abstract String getName();

  @Override
  public abstract String getFamilyName();

  public abstract void applyFix(Project project, PsiFile file, Editor editor);

  @Override
  public String getText() {
    return getName();
  }

  @Override
  public void applyFix(Project project, ProblemDescriptor descriptor) {
    PsiElement element = descriptor.getPsiElement();
    applyFix(project, element == null ? null : element.getContainingFile(), null);
  }

  @Override
  public boolean isAvailable(Project project, Editor editor, PsiFile file) {
    return true;
  }

  @Override
  public void invoke(Project project, Editor editor, PsiFile file) {
    applyFix(project, file, editor);
  }

  @Override
  public boolean startInWriteAction() {
    return true;
  }
}
