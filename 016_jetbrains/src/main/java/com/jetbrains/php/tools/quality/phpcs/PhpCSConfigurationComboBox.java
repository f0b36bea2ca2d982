/*
 * A combo box for selecting a PHP_CodeSniffer configuration. It links the generic combo base to
 * PhpCSConfigurableList and to the project's PhpCSConfigurationManager.
 */
package com.jetbrains.php.tools.quality.phpcs;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.tools.quality.QualityToolConfigurableList;
import com.jetbrains.php.tools.quality.QualityToolConfigurationComboBox;
import com.jetbrains.php.tools.quality.QualityToolConfigurationManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpCSConfigurationComboBox extends QualityToolConfigurationComboBox<PhpCSConfiguration> {
  public PhpCSConfigurationComboBox(@Nullable Project project) {
    super(project);
  }

  @Override
  protected QualityToolConfigurableList<PhpCSConfiguration> getQualityToolConfigurableList(@NotNull Project project,
                                                                                           @Nullable String selectedId) {
    // Forwards selectedId directly, so a null id reaches the list as null.
    return new PhpCSConfigurableList(project, selectedId);
  }

  @Override
  protected QualityToolConfigurationManager<PhpCSConfiguration> getConfigurationManager(@NotNull Project project) {
    // Uses the same manager instance that PhpCSConfigurableList receives, which keeps the combo's
    // entries aligned with the list's entries.
    return PhpCSConfigurationManager.getInstance(project);
  }
}
