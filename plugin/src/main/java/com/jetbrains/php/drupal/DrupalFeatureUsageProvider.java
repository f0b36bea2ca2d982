/*
 * Reports Drupal usage to the IDE's feature usage statistics under the shared notification id. A
 * project counts only when the Drupal integration is enabled and its configuration is valid.
 */
package com.jetbrains.php.drupal;

import com.intellij.internal.statistic.eventLog.FeatureUsageData;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Version;
import com.jetbrains.php.drupal.settings.DrupalDataService;
import com.jetbrains.php.frameworks.PhpFrameworkUsageProvider;

import org.jetbrains.annotations.NotNull;

public class DrupalFeatureUsageProvider implements PhpFrameworkUsageProvider {

  @NotNull
  @Override
  public String getName() {
    return DrupalBundle.NOTIFICATION_ID;
  }

  @Override
  public boolean isEnabled(@NotNull Project project) {
    DrupalDataService dataService = DrupalDataService.getInstance(project);
    return dataService.isEnabled() && dataService.isConfigValid();
  }

  @Override
  public void registerData(@NotNull Project project, @NotNull FeatureUsageData data) {
    DrupalDataService dataService = DrupalDataService.getInstance(project);
    if (dataService.isEnabled() && dataService.isConfigValid()) {
      // The same condition is checked again here, so the version is read only for a valid
      // configuration, whatever the caller checked. The major number becomes the version, for
      // example 8 becomes 8.0.0.
      data.addVersion(new Version(dataService.getVersion().getNumber(), 0, 0));
    }
  }
}
