/*
 * The single entry point that ties Laravel Pint's parts together for shared quality-tool code.
 * Through this type that code reaches the Pint black list, configuration manager, project
 * configuration, provider, inspection and settings page. Project-scoped parts are looked up as
 * services of the given project on each call. getInspection, getToolConfigurable and
 * createConfiguration build a new object each time.
 */
package com.jetbrains.php.tools.quality.laravelPint;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.tools.quality.QualityToolBlackList;
import com.jetbrains.php.tools.quality.QualityToolConfigurationManager;
import com.jetbrains.php.tools.quality.QualityToolConfigurationProvider;
import com.jetbrains.php.tools.quality.QualityToolProjectConfiguration;
import com.jetbrains.php.tools.quality.QualityToolType;
import com.jetbrains.php.tools.quality.QualityToolValidationInspection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Laravel Pint as a quality tool kind: project-level settings and ignored files, its validation inspection and
 * settings page.
 */
public final class LaravelPintQualityToolType extends QualityToolType<LaravelPintConfiguration> {
  /**
   * This is the only instance, since the constructor is private. Other Pint classes refer to
   * INSTANCE directly.
   */
  public static final LaravelPintQualityToolType INSTANCE = new LaravelPintQualityToolType();

  private LaravelPintQualityToolType() {
  }

  @Override
  public @NotNull String getDisplayName() {
    return "Laravel Pint";
  }

  @Override
  public @NotNull QualityToolBlackList getQualityToolBlackList(@NotNull Project project) {
    return LaravelPintBlackList.getInstance(project);
  }

  @Override
  public @NotNull QualityToolConfigurationManager<LaravelPintConfiguration> getConfigurationManager(@NotNull Project project) {
    return LaravelPintConfigurationManager.getInstance(project);
  }

  @Override
  public @NotNull QualityToolValidationInspection<?> getInspection() {
    return new LaravelPintValidationInspection();
  }

  @Override
  public @Nullable QualityToolConfigurationProvider<LaravelPintConfiguration> getConfigurationProvider() {
    // The result is nullable, so callers must handle a missing provider, as the configurable list
    // does before using it.
    return LaravelPintConfigurationProvider.getInstances();
  }

  @Override
  public @NotNull Configurable getToolConfigurable(@NotNull Project project) {
    return new LaravelPintConfigurable(project);
  }

  @Override
  public @NotNull QualityToolProjectConfiguration<LaravelPintConfiguration> getProjectConfiguration(@NotNull Project project) {
    return LaravelPintProjectConfiguration.getInstance(project);
  }

  @Override
  public @NotNull LaravelPintConfiguration createConfiguration() {
    // A new configuration starts with the local defaults: an empty tool path, 50 messages per file
    // and a 5000 ms timeout.
    return new LaravelPintConfiguration();
  }
}
