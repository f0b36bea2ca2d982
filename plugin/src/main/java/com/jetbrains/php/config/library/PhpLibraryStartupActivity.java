/*
 * Runs the Composer, include path and Phar library startup activities in that fixed order, as one
 * dumb-aware activity that runs even while indexes are still building.
 */
package com.jetbrains.php.config.library;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;
import com.jetbrains.php.composer.lib.ComposerLibraryManager;
import com.jetbrains.php.phar.PharLibraryManager;

import org.jetbrains.annotations.NotNull;

public class PhpLibraryStartupActivity implements StartupActivity.DumbAware {

  @Override
  public void runActivity(@NotNull Project project) {
    new ComposerLibraryManager.ComposerStartupActivity().runActivity(project);
    new PhpIncludePathManager.IncludePathStartupActivity().runActivity(project);
    new PharLibraryManager.PharStartupActivity().runActivity(project);
  }
}
