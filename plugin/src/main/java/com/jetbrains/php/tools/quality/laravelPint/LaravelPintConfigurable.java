/*
 * Laravel Pint settings page built on the shared project form. The constructor passes in the
 * project's Pint black list, and the hooks below connect the form to
 * LaravelPintProjectConfiguration. The form reads the saved choice through
 * getSavedSelectedConfigurationId and checks a candidate with validate. It stores a choice through
 * updateSelectedConfiguration and lists the choices in the combo box that
 * createConfigurationComboBox builds.
 */
package com.jetbrains.php.tools.quality.laravelPint;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.tools.quality.QualityToolConfigurationComboBox;
import com.jetbrains.php.tools.quality.QualityToolProjectConfigurableForm;
import com.jetbrains.php.tools.quality.QualityToolValidationException;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The Laravel Pint settings page of a project: which configuration it uses, and the files it skips.
 */
public class LaravelPintConfigurable extends QualityToolProjectConfigurableForm implements Configurable.NoScroll {
  public LaravelPintConfigurable(@NotNull Project project) {
    super(project, LaravelPintBlackList.getInstance(project));
  }

  @Override
  @Nls
  public String getDisplayName() {
    return "Laravel Pint";
  }

  @Override
  public String getHelpTopic() {
    // Uses the configurable list's help topic, so both pages open the same help entry.
    return LaravelPintConfigurableList.HELP_TOPIC;
  }

  @Override
  public @NotNull String getId() {
    // The class name serves as the page ID.
    return LaravelPintConfigurable.class.getName();
  }

  @Override
  protected void updateSelectedConfiguration(@Nullable String newConfigurationId) {
    LaravelPintProjectConfiguration projectConfiguration = LaravelPintProjectConfiguration.getInstance(myProject);
    // A null id leaves the stored selection untouched, and an id equal to the stored one causes no
    // write.
    if (newConfigurationId != null && !StringUtil.equals(newConfigurationId, projectConfiguration.getSelectedConfigurationId())) {
      projectConfiguration.setSelectedConfigurationId(newConfigurationId);
    }
  }

  @Override
  protected @Nullable String getSavedSelectedConfigurationId() {
    return LaravelPintProjectConfiguration.getInstance(myProject).getSelectedConfigurationId();
  }

  @Override
  protected @Nullable String validate(@Nullable String configuration) {
    try {
      // Only the exception matters here; the configuration that is found is discarded.
      LaravelPintProjectConfiguration.getInstance(myProject).findConfiguration(myProject, configuration);
    }
    catch (QualityToolValidationException e) {
      // The exception message becomes the form's error text, while a null return means the
      // configuration is valid.
      return e.getMessage();
    }
    return null;
  }

  @Override
  protected @NotNull QualityToolConfigurationComboBox createConfigurationComboBox() {
    return new LaravelPintConfigurationComboBox(myProject);
  }
}
