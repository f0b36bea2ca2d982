// Stand-in for the IDE platform's LocalQuickFix: a fix offered for a reported problem.
package com.intellij.codeInspection;

import com.intellij.openapi.project.Project;

public interface LocalQuickFix {
  LocalQuickFix[] EMPTY_ARRAY = new LocalQuickFix[0];

  String getName();

  String getFamilyName();

  void applyFix(Project project, ProblemDescriptor descriptor);
}
