package com.jetbrains.php.testFramework.run;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds a test framework's command line for a test run configuration: first the runner script and
 * fixed options, then the option naming the configuration file, then the arguments of the chosen
 * scope (a suite type, a directory, a file or one method).
 */
public interface PhpTestRunConfigurationHandler {
  /** The option that passes the framework's configuration file. */
  @NotNull String getConfigFileOption();

  /** Sets the script and the fixed arguments; {@code exe} is the framework's executable, {@code version} its detected version. */
  void prepareCommand(@NotNull Project project, @NotNull PhpCommandSettings command, @NotNull String exe, @Nullable String version)
    throws ExecutionException;

  void runType(@NotNull Project project, @NotNull PhpCommandSettings command, @NotNull String type, @NotNull String workingDirectory)
    throws ExecutionException;

  void runDirectory(@NotNull Project project, @NotNull PhpCommandSettings command, @NotNull String directory, @NotNull String workingDirectory)
    throws ExecutionException;

  void runFile(@NotNull Project project, @NotNull PhpCommandSettings command, @NotNull String file, @NotNull String workingDirectory)
    throws ExecutionException;

  void runMethod(@NotNull Project project, @NotNull PhpCommandSettings command, @NotNull String filePath, @NotNull String methodName,
                 @NotNull String workingDirectory) throws ExecutionException;
}
