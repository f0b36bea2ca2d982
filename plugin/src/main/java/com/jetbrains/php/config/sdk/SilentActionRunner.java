package com.jetbrains.php.config.sdk;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

/**
 * Runs a write action that should not disturb the user (e.g. writing a helper script to disk). An
 * extension may run it in its own way; without one, DEFAULT runs it as a plain write action.
 */
public interface SilentActionRunner {
  ExtensionPointName<SilentActionRunner> EP_NAME = ExtensionPointName.create("com.jetbrains.php.silentActionRunner");

  SilentActionRunner DEFAULT = (project, action) -> ApplicationManager.getApplication().runWriteAction(action);

  void executeWriteActionSilently(@NotNull Project project, @NotNull Runnable action);
}
