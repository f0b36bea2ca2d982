/*
 * Project settings page for the Mess Detector, linking the shared quality-tool form to the
 * project's selected configuration. The form reads the saved selection through
 * getSavedSelectedConfigurationId, checks a candidate with validate, and stores a choice through
 * updateSelectedConfiguration. The combo box listing the configurations is built by
 * createConfigurationComboBox.
 */
package com.jetbrains.php.tools.quality.messDetector;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.tools.quality.QualityToolConfigurationComboBox;
import com.jetbrains.php.tools.quality.QualityToolProjectConfigurableForm;
import com.jetbrains.php.tools.quality.QualityToolValidationException;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MessDetectorConfigurable extends QualityToolProjectConfigurableForm implements Configurable.NoScroll {
  public MessDetectorConfigurable(@NotNull Project project) {
    // The project blacklist is handed to the base form, which manages ignored files.
    super(project, MessDetectorBlackList.getInstance(project));
  }

  @Override
  @Nls
  public String getDisplayName() {
    return "Mess Detector";
  }

  @Override
  public String getHelpTopic() {
    return "settings.mess.detector";
  }

  @NotNull
  public String getId() {
    // The fully qualified class name serves as the stable ID of this page.
    return MessDetectorConfigurable.class.getName();
  }

  @Override
  protected void updateSelectedConfiguration(@Nullable String configuration) {
    final MessDetectorProjectConfiguration messDetectorProjectSettings = MessDetectorProjectConfiguration.getInstance(myProject);
    // A null choice never clears the saved selection, and an unchanged ID is not written again.
    if (configuration != null && !StringUtil.equals(configuration, messDetectorProjectSettings.getSelectedConfigurationId())) {
      messDetectorProjectSettings.setSelectedConfigurationId(configuration);
    }
  }

  @Nullable
  @Override
  protected String getSavedSelectedConfigurationId() {
    return MessDetectorProjectConfiguration.getInstance(myProject).getSelectedConfigurationId();
  }

  @Nullable
  @Override
  protected String validate(@Nullable String configuration) {
    try {
      // Only the exception matters here; a configuration found for this ID means it is valid.
      MessDetectorProjectConfiguration.getInstance(myProject).findConfiguration(myProject, configuration);
    }
    catch (QualityToolValidationException e) {
      // The exception message becomes the text shown to the user; null means no error.
      return e.getMessage();
    }
    return null;
  }

  @NotNull
  @Override
  protected QualityToolConfigurationComboBox createConfigurationComboBox() {
    return new MessDetectorConfigurationComboBox(myProject);
  }
}
