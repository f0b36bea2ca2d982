/*
 * Settings page for PHP debugger step filters that hands all real work to a
 * PhpStepFiltersConfigurableForm. The form is built on the first createComponent call and then
 * kept, and isModified, apply and reset forward to it, so the settings framework must call
 * createComponent before those three.
 */
package com.jetbrains.php.debug.stepFilters;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.PhpBundle;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpStepFiltersConfigurable implements SearchableConfigurable, Configurable.NoScroll {
  public static final String DISPLAY_NAME = PhpBundle.message("PhpDebugSkippedPathsConfigurable.display.name");
  private final Project myProject;
  private PhpStepFiltersConfigurableForm myForm;

  public PhpStepFiltersConfigurable(Project project) {
    myProject = project;
  }

  @Override
  public JComponent createComponent() {
    if (myForm == null) {
      myForm = new PhpStepFiltersConfigurableForm(myProject);
    }
    return myForm.getComponent();
  }

  @Override
  public boolean isModified() {
    return myForm.isModified();
  }

  @Override
  public void apply() {
    myForm.apply();
  }

  @Override
  public void reset() {
    myForm.reset();
  }

  @Override
  public void disposeUIResources() {
  }

  @Override
  @NotNull
  public String getId() {
    // Fixed id under which the settings framework finds this page.
    return "settings.php.debug.step.filters";
  }

  @Override
  @Nullable
  public Runnable enableSearch(String option) {
    // Returning null means no extra action runs when a search option matches.
    return null;
  }

  @Override
  @Nls
  public String getDisplayName() {
    return DISPLAY_NAME;
  }

  @Nullable
  @Override
  public String getHelpTopic() {
    return null;
  }
}
