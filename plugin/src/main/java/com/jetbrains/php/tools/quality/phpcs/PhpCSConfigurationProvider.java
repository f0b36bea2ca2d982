/*
 * Locates the optional extension that supplies remote Code Sniffer configurations and seeds new
 * configurations with defaults. getInstances reads the registered extensions and returns the first
 * one, or null when none is registered. fillSettingsByDefaultValue copies the application-level
 * local settings into a given configuration.
 */
package com.jetbrains.php.tools.quality.phpcs;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.util.NullableFunction;
import com.jetbrains.php.tools.quality.QualityToolConfigurationProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpCSConfigurationProvider extends QualityToolConfigurationProvider<PhpCSConfiguration>{
    private static final Logger LOG = Logger.getInstance(PhpCSConfigurationProvider.class);
    private static final ExtensionPointName<PhpCSConfigurationProvider> EP_NAME =
            ExtensionPointName.create("com.jetbrains.php.tools.quality.phpcs.phpCSConfigurationProvider");


    @Nullable
    public static PhpCSConfigurationProvider getInstances() {
        final PhpCSConfigurationProvider[] instances = EP_NAME.getExtensions();
        // Several registrations are logged as an error but not rejected, and the first one is
        // still returned.
        if (instances.length > 1) {
            LOG.error("Several providers for remote code sniffer configuration was found");
        }
        return instances.length == 0 ? null : instances[0];
    }

    protected void fillSettingsByDefaultValue(@NotNull PhpCSConfiguration settings, @NotNull NullableFunction<String, String> preparePath) {
        final PhpCSConfiguration localConfiguration = PhpCSConfigurationManager.getInstance().getLocalSettings();
        super.fillSettingsByDefaultValue(settings, localConfiguration, preparePath);
        final String[] standards = localConfiguration.getStandards();
        // Standards are copied only when the local list is non-empty, so an empty local array
        // leaves the target's existing standards unchanged.
        if (standards.length > 0) {
            settings.setStandards(standards);
        }
    }
}
