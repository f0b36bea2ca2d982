/*
 * Settings page on which a project picks its PHP CS Fixer configuration from a combo box and edits
 * the files the tool skips. Its overrides connect the inherited form to the project's
 * PhpCSFixerProjectConfiguration service: reading the saved choice, validating a candidate id and
 * storing a new one.
 */
package com.jetbrains.php.tools.quality.phpCSFixer;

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
 * The PHP CS Fixer settings page of a project: which configuration it uses, and the files it skips.
 */
public class PhpCSFixerConfigurable extends QualityToolProjectConfigurableForm implements Configurable.NoScroll {
  public PhpCSFixerConfigurable(@NotNull Project project) {
    // The project's PHP CS Fixer blacklist is passed to the base form as the list of excluded
    // files.
    super(project, PhpCSFixerBlackList.getInstance(project));
  }

  @Override
  @Nls
  public String getDisplayName() {
    return "PHP CS Fixer";
  }

  @Override
  public String getHelpTopic() {
    return PhpCSFixerConfigurableList.HELP_TOPIC;
  }

  @Override
  public @NotNull String getId() {
    // The class name serves as this page's id.
    return PhpCSFixerConfigurable.class.getName();
  }

  @Override
  protected void updateSelectedConfiguration(@Nullable String newConfigurationId) {
    PhpCSFixerProjectConfiguration projectConfiguration = PhpCSFixerProjectConfiguration.getInstance(myProject);
    // A null id leaves the saved choice untouched, and an equal id is not written again. Example:
    // saved "Local", new "Local" leads to no call; saved "Local", new "Remote" stores "Remote".
    if (newConfigurationId != null && !StringUtil.equals(newConfigurationId, projectConfiguration.getSelectedConfigurationId())) {
      projectConfiguration.setSelectedConfigurationId(newConfigurationId);
    }
  }

  @Override
  protected @Nullable String getSavedSelectedConfigurationId() {
    return PhpCSFixerProjectConfiguration.getInstance(myProject).getSelectedConfigurationId();
  }

  @Override
  protected @Nullable String validate(@Nullable String configuration) {
    try {
      // Only the exception matters here. A lookup that succeeds falls through to null, meaning
      // valid. A failed one has its message returned as the error text.
      PhpCSFixerProjectConfiguration.getInstance(myProject).findConfiguration(myProject, configuration);
    }
    catch (QualityToolValidationException e) {
      return e.getMessage();
    }
    return null;
  }

  @Override
  protected @NotNull QualityToolConfigurationComboBox createConfigurationComboBox() {
    // A new combo box for this page's project is built on each call.
    return new PhpCSFixerConfigurationComboBox(myProject);
  }
}
