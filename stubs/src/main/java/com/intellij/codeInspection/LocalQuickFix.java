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

  default boolean startInWriteAction() {
    return true;
  }

  /** Applies the fix to a copy for the preview; by default there is none. */
  default com.intellij.codeInsight.intention.preview.IntentionPreviewInfo generatePreview(Project project, ProblemDescriptor previewDescriptor) {
    return com.intellij.codeInsight.intention.preview.IntentionPreviewInfo.EMPTY;
  }
}
