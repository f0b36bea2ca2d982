/*
 * Provides the "PHP" project settings page. The page groups child configurables registered on the
 * PHP_PROJECT_CONFIGURABLES extension point, keeping only those that implement
 * PhpProjectConfigurableMarker. The page's own editor is a PhpProjectConfigurableForm, created
 * lazily in createComponent. isModified, apply and reset delegate to that form, so they depend on
 * createComponent having run and on disposeUIResources not having cleared it since. createFix
 * gives callers a Runnable that opens a fresh instance of this page.
 */
package com.jetbrains.php.config;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurableEP;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.options.ex.ConfigurableFilter;
import com.intellij.openapi.options.ex.ConfigurablesGroupBase;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.jetbrains.php.ui.PhpUiUtil;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpProjectConfigurable extends ConfigurablesGroupBase implements SearchableConfigurable, Configurable.NoScroll {
  public static final ExtensionPointName<ConfigurableEP> PHP_PROJECT_CONFIGURABLES =
    ExtensionPointName.create("com.jetbrains.php.projectConfigurable");

  private final Project myProject;
  private PhpProjectConfigurableForm myForm;

  public PhpProjectConfigurable(@NotNull final Project project) {
    super(project, PHP_PROJECT_CONFIGURABLES, false);
    myProject = project;
  }

  @Override
  protected ConfigurableFilter getConfigurableFilter() {
    // The marker check is wrapped in PhpProjectConfigurableFilter together with the project, so
    // inclusion can depend on more than the marker interface.
    return new PhpProjectConfigurableFilter(myProject, new ConfigurableFilter() {
      public boolean isIncluded(Configurable configurable) {
       return configurable instanceof PhpProjectConfigurableMarker;
      }
    });
  }

  public String getShortName() {
    return getDisplayName();
  }

  @Nls
  public String getDisplayName() {
    return "PHP";
  }

  public Icon getIcon() {
    return null;
  }

  @NotNull
  @Override
  public String getHelpTopic() {
    return "reference.webide.settings.project.settings.php";
  }

  @Override
  public JComponent createComponent() {
    // Reuses an existing form, so repeated calls return the same component until
    // disposeUIResources clears it.
    if (myForm == null) {
      myForm = new PhpProjectConfigurableForm(myProject);
    }
    return myForm.getComponent();
  }

  public boolean isModified() {
    return myForm.isModified();
  }

  public void apply() throws ConfigurationException {
    myForm.apply();
  }

  public void reset() {
    myForm.reset();
  }

  @Override
  public void disposeUIResources() {
    // The form is disposed through Disposer and the field is nulled, so the next createComponent
    // builds a new form.
    Disposer.dispose(myForm);
    myForm = null;
  }

  @NotNull
  public String getId() {
    // The help topic string doubles as the stable id of this configurable.
    return getHelpTopic();
  }

  public Runnable enableSearch(String option) {
    // Null here means no action runs when the search selects an option.
    return null;
  }

  @NotNull
  public static Runnable createFix(@NotNull final Project project) {
    return new Runnable() {
      public void run() {
        PhpUiUtil.editConfigurable(project, new PhpProjectConfigurable(project));
      }
    };
  }
}
