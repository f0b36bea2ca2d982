package com.jetbrains.php.composer.statistics;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a Composer execution tells the usage statistics about itself: whether it is configured, whether it is the
 * default one, and the kind of remote interpreter it runs on.
 */
public interface ComposerExecutorStatProvider {
  boolean isConfigured();

  boolean isDefault();

  /** The kind of remote interpreter that runs Composer, or null where Composer runs without one. */
  default @Nullable String getRemoteInterpreterType(@NotNull Project project) {
    return null;
  }
}
