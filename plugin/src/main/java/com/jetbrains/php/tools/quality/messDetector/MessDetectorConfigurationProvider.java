/*
 * Finds the one mess detector configuration provider registered through an extension point and
 * gives it a default-filling step. That step takes defaults from the project's local mess detector
 * settings, so it needs a project whose configuration manager is available.
 */
package com.jetbrains.php.tools.quality.messDetector;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.util.NullableFunction;
import com.jetbrains.php.tools.quality.QualityToolConfigurationProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class MessDetectorConfigurationProvider extends QualityToolConfigurationProvider<MessDetectorConfiguration> {
  private static final Logger LOG = Logger.getInstance(MessDetectorConfigurationProvider.class);

  private static final ExtensionPointName<MessDetectorConfigurationProvider> EP_NAME =
      ExtensionPointName.create("com.jetbrains.php.tools.quality.messDetector.messDetectorConfigurationProvider");

  /**
   * Returns null when no extension is registered. When several are registered it logs an error and
   * still returns the first.
   */
  @Nullable
  public static MessDetectorConfigurationProvider getInstances() {
    MessDetectorConfigurationProvider[] providers = EP_NAME.getExtensions();
    if (providers.length > 1) {
      LOG.error("Several providers for mess detector configuration was found");
    }
    return providers.length == 0 ? null : providers[0];
  }

  /**
   * The local settings are fetched on each call and handed to the superclass as the source of
   * defaults, with preparePath passed through unchanged.
   */
  protected void fillSettingsByDefaultValue(@NotNull MessDetectorConfiguration settings,
                                            @NotNull NullableFunction<String, String> preparePath,
                                            @NotNull Project project) {

    MessDetectorConfiguration localConfiguration = MessDetectorConfigurationManager.getInstance(project).getLocalSettings();
    super.fillSettingsByDefaultValue(settings, localConfiguration, preparePath);
  }
}
