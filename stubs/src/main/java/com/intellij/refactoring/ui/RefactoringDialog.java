// Stand-in for the IDE platform's RefactoringDialog: the options dialog of a refactoring; shows nothing, runs the processor it is handed.
package com.intellij.refactoring.ui;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.refactoring.BaseRefactoringProcessor;
import org.jetbrains.annotations.NotNull;

public abstract class RefactoringDialog extends DialogWrapper {
  protected final Project myProject;
  private boolean myPreviewResults;

  protected RefactoringDialog(@NotNull Project project, boolean canBeParent) {
    super(project, canBeParent);
    myProject = project;
  }

  public @NotNull Project getProject() {
    return myProject;
  }

  /** What the OK button does: collect the options and start the refactoring. */
  protected abstract void doAction();

  @Override
  protected void doOKAction() {
    doRefactorAction();
  }

  /** What the Refactor button runs. */
  protected void doRefactorAction() {
    doAction();
  }

  public boolean isPreviewUsages() {
    return myPreviewResults;
  }

  protected void setPreviewResults(boolean previewResults) {
    myPreviewResults = previewResults;
  }

  protected boolean hasPreviewButton() {
    return true;
  }

  protected boolean hasHelpAction() {
    return true;
  }

  protected boolean postponeValidation() {
    return true;
  }

  /** Closes the dialog and runs the processor with the preview choice made here. */
  protected void invokeRefactoring(@NotNull BaseRefactoringProcessor processor) {
    close(OK_EXIT_CODE);
    processor.setPreviewUsages(isPreviewUsages());
    processor.run();
  }
}
