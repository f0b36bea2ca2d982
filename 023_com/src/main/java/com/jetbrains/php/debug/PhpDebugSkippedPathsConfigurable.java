/*
 * Settings page for debugger skipped paths, delegating all editing to a form. The form is built
 * lazily in createComponent. isModified, apply and reset dereference it, so createComponent must
 * have run before any of them. The page id reuses the help topic string.
 */
package com.jetbrains.php.debug;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.PhpBundle;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpDebugSkippedPathsConfigurable implements SearchableConfigurable, Configurable.NoScroll {

  public static final String DISPLAY_NAME = PhpBundle.message("PhpDebugSkippedPathsConfigurable.display.name");
  private final Project myProject;
  private PhpDebugSkippedPathsConfigurableForm myForm;

  public PhpDebugSkippedPathsConfigurable(final Project project) {
    myProject = project;
  }

  public JComponent createComponent() {
    // The form is created once and reused by later createComponent calls, so unsaved edits survive
    // re-creation of the view.
    if (myForm == null) {
      myForm = new PhpDebugSkippedPathsConfigurableForm(myProject);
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

  public void disposeUIResources() {
  }

  @Nls
  public String getDisplayName() {
    return DISPLAY_NAME;
  }

  public String getHelpTopic() {
    return "settings.php.debug.skipped.paths";
  }

  @NotNull
  @Override
  public String getId() {
    // Returning the help topic keeps the id and the help topic identical.
    return getHelpTopic();
  }
}
