/*
 * Fills in the two project-bound hooks of the generic quality-tool combo box so that it works with
 * Laravel Pint configurations, through a Pint configurable list and the project's Pint
 * configuration manager.
 */
package com.jetbrains.php.tools.quality.laravelPint;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.tools.quality.QualityToolConfigurableList;
import com.jetbrains.php.tools.quality.QualityToolConfigurationComboBox;
import com.jetbrains.php.tools.quality.QualityToolConfigurationManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Combo box listing Laravel Pint configurations; the project may be null here, but the hooks below
 * are only given a non-null one.
 */
public class LaravelPintConfigurationComboBox extends QualityToolConfigurationComboBox<LaravelPintConfiguration> {

  public LaravelPintConfigurationComboBox(@Nullable final Project project) {
    // The project is passed on unchanged, even when it is null.
    super(project);
  }

  @Override
  protected QualityToolConfigurableList<LaravelPintConfiguration> getQualityToolConfigurableList(@NotNull final Project project,
                                                                                                @Nullable final String configName) {
    // A new list is built on each call, and configName is passed through even when it is null.
    return new LaravelPintConfigurableList(project, configName);
  }

  @Override
  protected QualityToolConfigurationManager<LaravelPintConfiguration> getConfigurationManager(@NotNull final Project project) {
    return LaravelPintConfigurationManager.getInstance(project);
  }
}
