/*
 * Builds default Laravel Pint settings from a local configuration and finds the registered
 * provider through an extension point. fillDefaultSettings chooses a path converter, remote
 * mapping or identity, and passes it to fillSettingsByDefaultValue, which hands it to the
 * superclass. Callers get the provider from getInstances and must handle a null result.
 */
package com.jetbrains.php.tools.quality.laravelPint;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.util.NullableFunction;
import com.intellij.util.PathMappingSettings;
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;
import com.jetbrains.php.tools.quality.QualityToolConfigurationProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Extension-point provider for remote Laravel Pint configurations. At most one registration is
 * expected.
 */
public abstract class LaravelPintConfigurationProvider extends QualityToolConfigurationProvider<LaravelPintConfiguration> {
  /**
   * Used only by getInstances to report duplicate registrations.
   */
  private static final Logger LOG = Logger.getInstance(LaravelPintConfigurationProvider.class);

  /**
   * Providers registered under this extension point id are the ones getInstances reads.
   */
  private static final ExtensionPointName<LaravelPintConfigurationProvider> EP_NAME =
    ExtensionPointName.create("com.jetbrains.php.tools.quality.laravelPint.laravelPintConfigurationProvider");

  @Override
  protected void fillSettingsByDefaultValue(@NotNull LaravelPintConfiguration settings,
                                            @NotNull LaravelPintConfiguration localConfiguration,
                                            @NotNull NullableFunction<String, String> preparePath) {
    // Passes everything to the superclass unchanged, including the chosen path converter.
    super.fillSettingsByDefaultValue(settings, localConfiguration, preparePath);
  }

  /**
   * Fills a new configuration from the local one; for a remote interpreter the local paths are mapped to the
   * interpreter's side first.
   */
  protected void fillDefaultSettings(@Nullable Project project,
                                     @NotNull LaravelPintConfiguration settings,
                                     @NotNull LaravelPintConfiguration localConfiguration,
                                     @Nullable PhpSdkAdditionalData interpreterData,
                                     boolean remote) {
    PhpRemoteInterpreterManager remoteManager = PhpRemoteInterpreterManager.getInstance();
    // All three conditions must hold for mapping. If remote is true but the manager or interpreter
    // data is null, paths stay local.
    if (remote && remoteManager != null && interpreterData != null) {
      PathMappingSettings mappings = remoteManager.createPathMappings(project, interpreterData);
      // The lambda returns null for a null path, so convertToRemote is never called with null.
      fillSettingsByDefaultValue(settings, localConfiguration, path -> path == null ? null : mappings.convertToRemote(path));
    }
    else {
      // Identity converter: local paths are kept exactly as given.
      fillSettingsByDefaultValue(settings, localConfiguration, path -> path);
    }
  }

  @Nullable
  public static LaravelPintConfigurationProvider getInstances() {
    // Several registrations are logged as an error, but the first one is still used. No
    // registration yields null.
    final LaravelPintConfigurationProvider[] extensions = EP_NAME.getExtensions();
    if (extensions.length > 1) {
      LOG.error("Several providers for remote Laravel Pint configuration was found");
    }
    // With zero registrations this returns null. With two, an error is logged and the first one is
    // returned.
    return extensions.length == 0 ? null : extensions[0];
  }
}
