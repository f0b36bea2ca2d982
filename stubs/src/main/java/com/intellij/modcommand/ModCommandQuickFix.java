// Stand-in for the IDE platform's ModCommandQuickFix: a quick fix that computes its change as a command.
package com.intellij.modcommand;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public abstract class ModCommandQuickFix implements LocalQuickFix {
  public abstract @NotNull ModCommand perform(@NotNull Project project, @NotNull ProblemDescriptor descriptor);

  /** Computes the command and carries it out. */
  @Override
  public void applyFix(Project project, ProblemDescriptor descriptor) {
    perform(project, descriptor).execute();
  }
}
