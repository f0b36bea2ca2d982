/*
 * Finds the provider of interpreter-bound PHP CS Fixer configurations through an extension point,
 * and lets subclasses seed a new configuration from the project's local one. When nothing is
 * registered, the lookup yields null.
 */
package com.jetbrains.php.tools.quality.phpCSFixer;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.util.NullableFunction;
import com.jetbrains.php.tools.quality.QualityToolConfigurationProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Extension-point provider for interpreter-bound PHP CS Fixer configurations. At most one registration is expected.
 */
public abstract class PhpCSFixerConfigurationProvider extends QualityToolConfigurationProvider<PhpCSFixerConfiguration> {
  private static final Logger LOG = Logger.getInstance(PhpCSFixerConfigurationProvider.class);
  /**
   * Extension point id under which a concrete subclass is registered.
   */
  private static final ExtensionPointName<PhpCSFixerConfigurationProvider> EP_NAME =
    ExtensionPointName.create("com.jetbrains.php.tools.quality.phpCSFixer.phpCSFixerConfigurationProvider");

  @Nullable
  public static PhpCSFixerConfigurationProvider getInstances() {
    final PhpCSFixerConfigurationProvider[] extensions = EP_NAME.getExtensions();
    // Several registrations are logged as an error but not rejected.
    if (extensions.length > 1) {
      LOG.error("Several providers for remote PHP CS Fixer configuration was found");
    }
    // Example: no extensions returns null; two extensions log an error and return extensions[0].
    return extensions.length == 0 ? null : extensions[0];
  }

  /** Fills the settings from the project's local configuration, its paths passed through preparePath. */
  protected void fillSettingsByDefaultValue(@NotNull PhpCSFixerConfiguration settings,
                                            @NotNull NullableFunction<String, String> preparePath,
                                            @Nullable Project project) {
    // Without a project there is no local configuration to copy from, so the settings are left
    // unchanged.
    if (project == null) return;
    // The project's local configuration becomes the source of values, and preparePath is applied
    // by the base method to each path it copies.
    PhpCSFixerConfiguration localConfiguration = PhpCSFixerConfigurationManager.getInstance(project).getOrCreateLocalSettings();
    super.fillSettingsByDefaultValue(settings, localConfiguration, preparePath);
  }
}
