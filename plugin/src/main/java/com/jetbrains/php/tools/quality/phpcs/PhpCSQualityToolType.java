/*
 * Ties the generic quality-tool hooks to the PHP_CodeSniffer classes through one shared instance.
 * Each method hands back a PhpCS-specific object. The black list, configuration manager and
 * project configuration are fetched per project through their getInstance methods. The inspection,
 * settings page and blank configuration are made new on each call. The provider lookup can come
 * back empty.
 */
package com.jetbrains.php.tools.quality.phpcs;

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
 * PHP_CodeSniffer as a quality tool kind: its settings live in the application-wide manager, its ignored files in
 * the project's PhpCSBlackList.
 */
public final class PhpCSQualityToolType extends QualityToolType<PhpCSConfiguration> {
  /**
   * The only instance, since the constructor is private; callers reach the type through this
   * field.
   */
  public static final PhpCSQualityToolType INSTANCE = new PhpCSQualityToolType();

  private PhpCSQualityToolType() {
  }

  @Override
  public @NotNull String getDisplayName() {
    return PhpCSConfigurableList.DISPLAY_NAME;
  }

  @Override
  public @NotNull QualityToolBlackList getQualityToolBlackList(@NotNull Project project) {
    return PhpCSBlackList.getInstance(project);
  }

  @Override
  @SuppressWarnings("unchecked")
  public @NotNull QualityToolConfigurationManager<PhpCSConfiguration> getConfigurationManager(@NotNull Project project) {
    return PhpCSConfigurationManager.getInstance(project);
  }

  @Override
  public @NotNull QualityToolValidationInspection<?> getInspection() {
    // A fresh inspection object on every call, so nothing is shared between callers.
    return new PhpCSValidationInspection();
  }

  @Override
  public @Nullable QualityToolConfigurationProvider<PhpCSConfiguration> getConfigurationProvider() {
    // Null when no provider extension is registered; when several are, only the first is returned.
    return PhpCSConfigurationProvider.getInstances();
  }

  @Override
  public @NotNull Configurable getToolConfigurable(@NotNull Project project) {
    return new PhpCSConfigurable(project);
  }

  @Override
  public @NotNull QualityToolProjectConfiguration<PhpCSConfiguration> getProjectConfiguration(@NotNull Project project) {
    return PhpCSProjectConfiguration.getInstance(project);
  }

  @Override
  public @NotNull PhpCSConfiguration createConfiguration() {
    return new PhpCSConfiguration();
  }
}
