/*
 * Describes PHP Mess Detector to the shared quality-tool framework through one shared instance.
 * Each override hands back what the framework asks for: either a service looked up from the
 * project passed in (ignored files, configuration manager, selected configuration) or a new object
 * (inspection, settings page, configuration). The class holds no state, so every answer depends
 * only on the project argument or is freshly built.
 */
package com.jetbrains.php.tools.quality.messDetector;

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
 * PHP Mess Detector as a quality tool kind: its settings live in the application-wide manager, its ignored files in
 * the project's MessDetectorBlackList.
 */
public final class MessDetectorQualityToolType extends QualityToolType<MessDetectorConfiguration> {
  /**
   * The only instance, since the constructor below is private.
   */
  public static final MessDetectorQualityToolType INSTANCE = new MessDetectorQualityToolType();

  private MessDetectorQualityToolType() {
  }

  @Override
  public @NotNull String getDisplayName() {
    return "PHP Mess Detector";
  }

  @Override
  public @NotNull QualityToolBlackList getQualityToolBlackList(@NotNull Project project) {
    return MessDetectorBlackList.getInstance(project);
  }

  /**
   * Resolved from the given project on every call; nothing is cached in this type.
   */
  @Override
  @SuppressWarnings("unchecked")
  public @NotNull QualityToolConfigurationManager<MessDetectorConfiguration> getConfigurationManager(@NotNull Project project) {
    return MessDetectorConfigurationManager.getInstance(project);
  }

  @Override
  public @NotNull QualityToolValidationInspection<?> getInspection() {
    // A new inspection object on every call, not a shared one.
    return new MessDetectorValidationInspection();
  }

  @Override
  public @Nullable QualityToolConfigurationProvider<MessDetectorConfiguration> getConfigurationProvider() {
    // Declared nullable, so callers must handle the case where no provider is available.
    return MessDetectorConfigurationProvider.getInstances();
  }

  @Override
  public @NotNull Configurable getToolConfigurable(@NotNull Project project) {
    // A fresh settings page bound to the given project on every call.
    return new MessDetectorConfigurable(project);
  }

  @Override
  public @NotNull QualityToolProjectConfiguration<MessDetectorConfiguration> getProjectConfiguration(@NotNull Project project) {
    return MessDetectorProjectConfiguration.getInstance(project);
  }

  @Override
  public @NotNull MessDetectorConfiguration createConfiguration() {
    // A new configuration carrying the class's own defaults, not a copy of an existing
    // configuration.
    return new MessDetectorConfiguration();
  }
}
