/*
 * Combo box for picking a PHP CS Fixer configuration. The generic base calls the two hooks below
 * to get the project's configuration manager and a list of configurations for editing. The project
 * may be null when the box is constructed, but both hooks require a non-null project.
 */
package com.jetbrains.php.tools.quality.phpCSFixer;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.tools.quality.QualityToolConfigurableList;
import com.jetbrains.php.tools.quality.QualityToolConfigurationComboBox;
import com.jetbrains.php.tools.quality.QualityToolConfigurationManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpCSFixerConfigurationComboBox extends QualityToolConfigurationComboBox<PhpCSFixerConfiguration> {

  public PhpCSFixerConfigurationComboBox(@Nullable final Project project) {
    super(project);
  }

  @Override
  protected QualityToolConfigurableList<PhpCSFixerConfiguration> getQualityToolConfigurableList(@NotNull final Project project,
                                                                                                @Nullable final String configName) {
    // A new list is built on every call, with the requested configuration name passed through
    // unchanged.
    return new PhpCSFixerConfigurableList(project, configName);
  }

  @Override
  protected QualityToolConfigurationManager<PhpCSFixerConfiguration> getConfigurationManager(@NotNull final Project project) {
    // Returns the project-level manager that stores the PHP CS Fixer configurations.
    return PhpCSFixerConfigurationManager.getInstance(project);
  }
}
