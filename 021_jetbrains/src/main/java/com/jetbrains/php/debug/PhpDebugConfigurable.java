/*
 * Builds the "Debug" group in the PHP project settings. It shows only the project configurables
 * marked as debug pages and puts its own validating form on top. The form is made on the first
 * createComponent call and is then used for change checks, apply and reset.
 */
package com.jetbrains.php.debug;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.options.ex.ConfigurableFilter;
import com.intellij.openapi.options.ex.ConfigurablesGroupBase;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.config.PhpProjectConfigurable;
import com.jetbrains.php.config.PhpProjectConfigurableFilter;
import com.jetbrains.php.config.PhpProjectConfigurableMarker;
import com.jetbrains.php.util.ConfigurableFormWithValidation;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDebugConfigurable extends ConfigurablesGroupBase implements SearchableConfigurable, PhpProjectConfigurableMarker {
  private final Project myProject;
  private ConfigurableFormWithValidation myForm;

  public PhpDebugConfigurable(@NotNull final Project project){
    super(project, PhpProjectConfigurable.PHP_PROJECT_CONFIGURABLES, false);
    myProject = project;
  }

  @Override
  protected ConfigurableFilter getConfigurableFilter() {
    // The inner test keeps only PhpDebugConfigurableMarker pages, and the PHP project filter is
    // wrapped around that test.
    return new PhpProjectConfigurableFilter(myProject, new ConfigurableFilter() {
      public boolean isIncluded(final Configurable configurable) {
        return configurable instanceof PhpDebugConfigurableMarker;
      }
    });
  }

  public String getShortName() {
    return getDisplayName();
  }

  @NotNull
  public String getId() {
    return getHelpTopic();
  }

  @Nullable
  public Runnable enableSearch(final String option) {
    return null;
  }

  @Nls
  public String getDisplayName() {
    return "Debug";
  }

  public Icon getIcon() {
    return null;
  }

  @Override
  public String getHelpTopic() {
    return "reference.webide.settings.project.settings.php.debug";
  }

  /**
   * The form is built once and reused. isModified, apply and reset all use myForm, so
   * createComponent must run before them.
   */
  @Override
  public JComponent createComponent() {
    if (null == myForm) {
      myForm = new PhpDebugConfigurableForm(myProject);
    }
    return myForm.getComponent();
  }

  public boolean isModified() {
    return myForm.isModified();
  }

  /**
   * If validate throws a ConfigurationException, the form's own apply is never reached, so invalid
   * input is not saved.
   */
  public void apply() throws ConfigurationException {
    myForm.validate();
    myForm.apply();
  }

  @Override
  public void disposeUIResources() {
  }

  @Override
  public void reset() {
    myForm.reset();
  }

}
