package com.jetbrains.php.run;

import com.intellij.execution.Executor;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.openapi.options.SettingsEditor;
import com.jetbrains.php.config.interpreters.PhpInterpreter;

import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Where extensions of PHP run configurations would add their editor tabs and patch the command
 * line. This plug-in declares no such extensions, so an editor stays as it is and a command line
 * runs unchanged.
 */
public final class PhpRunConfigurationExtensionsManager {
  private static final PhpRunConfigurationExtensionsManager INSTANCE = new PhpRunConfigurationExtensionsManager();

  private PhpRunConfigurationExtensionsManager() {
  }

  @NotNull
  public static PhpRunConfigurationExtensionsManager getInstance() {
    return INSTANCE;
  }

  /**
   * The configuration's editor together with the extensions' tabs; the interpreter supplier gives
   * the one chosen in the editor.
   */
  @NotNull
  public <T extends RunConfiguration> SettingsEditor<T> addExtensionEditor(@NotNull SettingsEditor<T> editor,
                                                                           @NotNull RunConfiguration configuration,
                                                                           @NotNull Supplier<PhpInterpreter> interpreter) {
    return editor;
  }

  /**
   * Lets the extensions change the command line of a run before its process starts.
   */
  public void patchCommandLine(@NotNull RunConfiguration configuration,
                               @Nullable RunnerSettings runnerSettings,
                               @NotNull GeneralCommandLine commandLine,
                               @NotNull String runnerId,
                               @NotNull Executor executor) {
  }
}
