/*
 * Registers PHP CS Fixer with the shared quality-tool framework through one instance. Each
 * override returns either a per-project service (ignored files, configuration manager, selected
 * configuration) or a new object (inspection, settings page, configuration). No state is held
 * here.
 */
package com.jetbrains.php.tools.quality.phpCSFixer;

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
 * PHP CS Fixer as a quality tool kind: project-level settings and ignored files, its validation inspection and
 * settings page.
 */
public final class PhpCSFixerQualityToolType extends QualityToolType<PhpCSFixerConfiguration> {
  /**
   * The only instance, since the constructor is private. The configuration stores and
   * PhpCSFixerReformatFile refer to it.
   */
  public static final PhpCSFixerQualityToolType INSTANCE = new PhpCSFixerQualityToolType();

  private PhpCSFixerQualityToolType() {
  }

  @Override
  public @NotNull String getDisplayName() {
    return "PHP CS Fixer";
  }

  @Override
  public @NotNull QualityToolBlackList getQualityToolBlackList(@NotNull Project project) {
    return PhpCSFixerBlackList.getInstance(project);
  }

  @Override
  public @NotNull QualityToolConfigurationManager<PhpCSFixerConfiguration> getConfigurationManager(@NotNull Project project) {
    return PhpCSFixerConfigurationManager.getInstance(project);
  }

  @Override
  public @NotNull QualityToolValidationInspection<?> getInspection() {
    // A new inspection each call; its getCommandLineOptions also builds the "fix" command that
    // PhpCSFixerReformatFile runs.
    return new PhpCSFixerValidationInspection();
  }

  @Override
  public @Nullable QualityToolConfigurationProvider<PhpCSFixerConfiguration> getConfigurationProvider() {
    // Null when no provider extension is registered. If several are registered, the first is
    // returned after an error is logged.
    return PhpCSFixerConfigurationProvider.getInstances();
  }

  @Override
  public @NotNull Configurable getToolConfigurable(@NotNull Project project) {
    // A fresh settings page for the given project on every call.
    return new PhpCSFixerConfigurable(project);
  }

  @Override
  public @NotNull QualityToolProjectConfiguration<PhpCSFixerConfiguration> getProjectConfiguration(@NotNull Project project) {
    return PhpCSFixerProjectConfiguration.getInstance(project);
  }

  @Override
  public @NotNull PhpCSFixerConfiguration createConfiguration() {
    // New configuration with the defaults from PhpCSFixerConfiguration: an empty tool path, 50
    // messages per file, a 5000 ms timeout and the id "Local".
    return new PhpCSFixerConfiguration();
  }
}
