/*
 * Extension point through which a plugin can supply remote PHP_CodeSniffer configurations, plus a
 * helper that seeds a new configuration from the local one. getInstances returns the first
 * registered extension, logs an error when more than one exists, and returns null when there is
 * none; PhpCSConfigurationManager.getConfigurationProvider hands that result on.
 */
package com.jetbrains.php.tools.quality.phpcs;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.util.NullableFunction;
import com.jetbrains.php.tools.quality.QualityToolConfigurationProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpCSConfigurationProvider extends QualityToolConfigurationProvider<PhpCSConfiguration> {
  private static final Logger LOG = Logger.getInstance(PhpCSConfigurationProvider.class);

  private static final ExtensionPointName<PhpCSConfigurationProvider> EP_NAME =
    ExtensionPointName.create("com.jetbrains.php.tools.quality.phpcs.phpCSConfigurationProvider");

  @Nullable
  public static PhpCSConfigurationProvider getInstances() {
    final PhpCSConfigurationProvider[] extensions = EP_NAME.getExtensions();
    // Extra providers are reported, but only the first is used.
    if (extensions.length > 1) {
      LOG.error("Several providers for remote code sniffer configuration was found");
    }
    return extensions.length == 0 ? null : extensions[0];
  }

  protected void fillSettingsByDefaultValue(@NotNull PhpCSConfiguration settings,
                                            @NotNull NullableFunction<String, String> preparePath) {
    // The local settings come from the manager service, so this runs only once that service is
    // available.
    final PhpCSConfiguration localConfiguration = PhpCSConfigurationManager.getInstance().getLocalSettings();
    super.fillSettingsByDefaultValue(settings, localConfiguration, preparePath);
    final String[] standards = localConfiguration.getStandards();
    // The local standards always end with Custom, which setStandards filters out again before
    // storing.
    if (standards.length > 0) {
      settings.setStandards(standards);
    }
  }
}
