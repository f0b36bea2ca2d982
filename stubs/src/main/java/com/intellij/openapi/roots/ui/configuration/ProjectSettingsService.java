// Stand-in for the IDE platform's ProjectSettingsService: opens project settings pages (no settings UI here, so none opens).
package com.intellij.openapi.roots.ui.configuration;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.OrderEntry;

public class ProjectSettingsService {
  private static final ProjectSettingsService INSTANCE = new ProjectSettingsService();

  public static ProjectSettingsService getInstance(Project project) {
    return INSTANCE;
  }

  public boolean canOpenLibraryOrSdkSettings(OrderEntry entry) {
    return false;
  }

  public void openLibraryOrSdkSettings(OrderEntry entry) {
  }
}
