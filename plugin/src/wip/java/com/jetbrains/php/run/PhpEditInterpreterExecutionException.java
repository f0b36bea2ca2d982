package com.jetbrains.php.run;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

/**
 * A run failure for which the user is offered to edit the project's PHP interpreter.
 */
public class PhpEditInterpreterExecutionException extends ExecutionException {
  private final Project myProject;

  public PhpEditInterpreterExecutionException(@NotNull Project project, String message, Throwable cause) {
    super(message, cause);
    myProject = project;
  }

  public @NotNull Project getProject() {
    return myProject;
  }
}
