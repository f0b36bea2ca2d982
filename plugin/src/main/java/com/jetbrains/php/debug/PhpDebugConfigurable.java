/*
 * Project settings page titled Debug that delegates to a validating form. The form is created on
 * the first createComponent call. isModified, apply and reset all require that call to have
 * happened first. apply validates before saving.
 */
package com.jetbrains.php.debug;

import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.util.ConfigurableFormWithValidation;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpDebugConfigurable implements SearchableConfigurable {
  private final Project myProject;
  private ConfigurableFormWithValidation myForm;

  public PhpDebugConfigurable(@NotNull Project project) {
    myProject = project;
  }


  @Override
  @NotNull
  public String getId() {
    return getHelpTopic();
  }

  @Override
  @Nls
  public String getDisplayName() {
    return "Debug";
  }

  @Override
  public String getHelpTopic() {
    return "reference.webide.settings.project.settings.php.debug";
  }

  @Override
  public JComponent createComponent() {
    // Lazy creation means the same form instance serves every later call.
    if (myForm == null) {
      myForm = new PhpDebugConfigurableForm(myProject);
    }
    return myForm.getComponent();
  }

  @Override
  public boolean isModified() {
    return myForm.isModified();
  }

  @Override
  public void apply() throws ConfigurationException {
    // If validate throws a ConfigurationException, it propagates out of apply and the form's apply
    // never runs.
    myForm.validate();
    myForm.apply();
  }

  @Override
  public void reset() {
    myForm.reset();
  }

  @Override
  public void disposeUIResources() {
  }
}
