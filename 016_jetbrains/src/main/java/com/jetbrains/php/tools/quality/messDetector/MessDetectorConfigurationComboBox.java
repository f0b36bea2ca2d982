/*
 * A combo box for choosing a Mess Detector configuration. It binds the generic combo base to this
 * tool's configurable list and to the project's configuration manager.
 */
package com.jetbrains.php.tools.quality.messDetector;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.tools.quality.QualityToolConfigurableList;
import com.jetbrains.php.tools.quality.QualityToolConfigurationComboBox;
import com.jetbrains.php.tools.quality.QualityToolConfigurationManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MessDetectorConfigurationComboBox extends QualityToolConfigurationComboBox<MessDetectorConfiguration> {
  public MessDetectorConfigurationComboBox(@Nullable Project project) {
    super(project);
  }

  @Override
  protected QualityToolConfigurableList<MessDetectorConfiguration> getQualityToolConfigurableList(@NotNull Project project,
                                                                                                 @Nullable String selectedId) {
    // Passes selectedId to the list unchanged, so the list receives whatever id the combo
    // supplies, null included.
    return new MessDetectorConfigurableList(project, selectedId);
  }

  @Override
  protected QualityToolConfigurationManager<MessDetectorConfiguration> getConfigurationManager(@NotNull Project project) {
    // Both this lookup and the list constructor use the same per-project manager, so the combo
    // reads the configurations that the list edits.
    return MessDetectorConfigurationManager.getInstance(project);
  }
}
