package com.jetbrains.php.composer.execution;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.openapi.project.Project;

import java.util.List;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * How Composer is run for a project (an executable, a phar through an interpreter, a remote interpreter ...):
 * starts a Composer command, tells whether it is set up, and saves itself to the project settings.
 */
public interface ComposerExecution {

  @NotNull
  ProcessHandler createProcessHandler(@NotNull Project project, @Nullable String workingDir, @NotNull List<String> command,
                                      @NotNull String commandText) throws ExecutionException;

  void cancelProcess(@NotNull ProcessHandler handler);

  boolean isWellConfigured(@NotNull Project project, boolean quick);

  @NotNull
  Element save();

  /**
   * Whether the user has filled in what this execution needs; an execution kept only as saved settings counts
   * as configured.
   */
  default boolean isConfigured() {
    return true;
  }

  /**
   * Whether this is the plain default ("composer" found on the PATH).
   */
  default boolean isDefault() {
    return false;
  }

  /**
   * The id of the PHP interpreter that runs Composer, or null when Composer runs without one of the project's
   * interpreters.
   */
  default @Nullable String getInterpreterId() {
    return null;
  }
}
