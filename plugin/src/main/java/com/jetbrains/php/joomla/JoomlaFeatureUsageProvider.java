/*
 * Tells the PHP framework usage statistics, under the name Joomla, whether Joomla support is
 * switched on for a project, as stored in JoomlaDataService.
 */
package com.jetbrains.php.joomla;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.frameworks.PhpFrameworkUsageProvider;
import com.jetbrains.php.joomla.settings.JoomlaDataService;

import org.jetbrains.annotations.NotNull;

public class JoomlaFeatureUsageProvider implements PhpFrameworkUsageProvider {
  @NotNull
  @Override
  public String getName() {
    return "Joomla";
  }

  @Override
  public boolean isEnabled(@NotNull Project project) {
    return JoomlaDataService.getInstance(project).isEnabled();
  }
}
