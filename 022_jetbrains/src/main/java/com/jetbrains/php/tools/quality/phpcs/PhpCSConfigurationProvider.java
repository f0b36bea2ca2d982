/*
 * Base for the single extension that supplies PhpCS configurations. getInstances returns the first
 * registered provider or null, and logs an error when several are registered.
 * fillSettingsByDefaultValue seeds new settings from the local configuration through the
 * superclass, then copies its coding standards across.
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
    if (extensions.length > 1) {
      LOG.error("Several providers for remote code sniffer configuration was found");
    }

    // With several registrations, only the first is used.
    return extensions.length == 0 ? null : extensions[0];
  }

  protected void fillSettingsByDefaultValue(@NotNull PhpCSConfiguration settings, @NotNull NullableFunction<String, String> preparePath) {
    final PhpCSConfiguration localConfiguration = PhpCSConfigurationManager.getInstance().getLocalSettings();
    super.fillSettingsByDefaultValue(settings, localConfiguration, preparePath);
    // getStandards appends the custom marker, but setStandards strips it again, so only the stored
    // standard names reach the new settings.
    final String[] standards = localConfiguration.getStandards();
    if (standards.length > 0) {
      settings.setStandards(standards);
    }
  }
}
