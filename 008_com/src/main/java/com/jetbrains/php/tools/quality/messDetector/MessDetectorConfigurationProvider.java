/*
 * Finds the mess detector configuration provider registered at an extension point and lets it fill
 * settings with default values. getInstances returns the first registered extension, or null when
 * there is none. If several are registered, it logs an error first. fillSettingsByDefaultValue
 * takes the local settings of the application-level manager as the source of defaults and passes
 * them, with the path-preparing function, to the base class.
 */
package com.jetbrains.php.tools.quality.messDetector;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.util.NullableFunction;
import com.jetbrains.php.tools.quality.QualityToolConfigurationProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class MessDetectorConfigurationProvider extends
  QualityToolConfigurationProvider<MessDetectorConfiguration> {

  private static final Logger LOG = Logger.getInstance(MessDetectorConfigurationProvider.class);
  private static final ExtensionPointName<MessDetectorConfigurationProvider> EP_NAME = ExtensionPointName.create(
    "com.jetbrains.php.tools.quality.messDetector.messDetectorConfigurationProvider");

  @Nullable
  public static MessDetectorConfigurationProvider getInstances() {
    MessDetectorConfigurationProvider[] extensions = EP_NAME.getExtensions();
    if (extensions.length > 1) {
      LOG.error("Several providers for mess detector configuration was found");
    }

    // With three providers registered, the error is logged and extensions[0] is still returned.
    return extensions.length == 0 ? null : extensions[0];
  }

  protected void fillSettingsByDefaultValue(@NotNull MessDetectorConfiguration settings,
                                            @NotNull NullableFunction<String, String> preparePath) {
    // The cast throws ClassCastException if the manager's local settings are of another
    // configuration type.
    MessDetectorConfiguration localConfiguration =
      (MessDetectorConfiguration)MessDetectorConfigurationManager.getInstance().getLocalSettings();
    super.fillSettingsByDefaultValue(settings, localConfiguration, preparePath);
  }
}
