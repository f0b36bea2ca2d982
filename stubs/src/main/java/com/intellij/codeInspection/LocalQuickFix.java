// Stand-in for the IDE platform's LocalQuickFix: a fix offered for a reported problem.
package com.intellij.codeInspection;

import com.intellij.openapi.project.Project;

public interface LocalQuickFix {
  LocalQuickFix[] EMPTY_ARRAY = new LocalQuickFix[0];

  default String getName() {
    return getFamilyName();
  }

  String getFamilyName();

  void applyFix(Project project, ProblemDescriptor descriptor);

  /** Whether the fix may run over many problems at once, without asking. */
  default boolean availableInBatchMode() {
    return true;
  }

  default boolean startInWriteAction() {
    return true;
  }

  /** Applies the fix to a copy for the preview; by default there is none. */
  default com.intellij.codeInsight.intention.preview.IntentionPreviewInfo generatePreview(Project project, ProblemDescriptor previewDescriptor) {
    return com.intellij.codeInsight.intention.preview.IntentionPreviewInfo.EMPTY;
  }

  /** The action offered as a quick fix; applying it makes the action's change at the problem's element. */
  static LocalQuickFix from(com.intellij.modcommand.ModCommandAction action) {
    return new LocalQuickFix() {
      @Override
      public String getFamilyName() {
        return action.getFamilyName();
      }

      @Override
      public void applyFix(Project project, ProblemDescriptor descriptor) {
        com.intellij.psi.PsiElement element = descriptor.getPsiElement();
        if (action instanceof com.intellij.modcommand.PsiUpdateModCommandAction<?> update && element != null) {
          update.perform(new com.intellij.modcommand.ActionContext(project, element.getContainingFile(), element.getTextOffset()));
        }
      }
    };
  }

  /** The element that must be writable for the fix to apply; the problem's own by default. */
  default @org.jetbrains.annotations.Nullable com.intellij.psi.PsiElement getElementToMakeWritable(@org.jetbrains.annotations.NotNull com.intellij.psi.PsiFile file) {
    return file;
  }

  /** What applies the fix to a copy of the file for a preview; none here. */
  default @org.jetbrains.annotations.Nullable com.intellij.codeInsight.intention.FileModifier getFileModifierForPreview(@org.jetbrains.annotations.NotNull com.intellij.psi.PsiFile target) {
    return null;
  }
}
