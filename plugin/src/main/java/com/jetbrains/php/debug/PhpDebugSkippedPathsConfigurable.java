package com.jetbrains.php.debug;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.NonDefaultProjectConfigurable;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.PhpBundle;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

/**
 * Configuration page for files to skip them while debugging.
 */
public class PhpDebugSkippedPathsConfigurable implements Configurable,
                                                         PhpDebugConfigurableMarker,
                                                         NonDefaultProjectConfigurable,
                                                         SearchableConfigurable,
                                                         Configurable.NoScroll {

  public static final String DISPLAY_NAME = PhpBundle.message("PhpDebugSkippedPathsConfigurable.display.name");
  private final Project myProject;
  private PhpDebugSkippedPathsConfigurableForm myForm;

  public PhpDebugSkippedPathsConfigurable(Project project) {
    myProject = project;
  }

  @Override
  public JComponent createComponent() {
    // The form is built once and kept. disposeUIResources leaves it in place, so reopening the
    // page reuses the same form and its unsaved edits.
    if (myForm == null) {
      myForm = new PhpDebugSkippedPathsConfigurableForm(myProject);
    }
    return myForm.getComponent();
  }

  @Override
  public boolean isModified() {
    // isModified, apply and reset dereference myForm, so they rely on createComponent having been
    // called first.
    return myForm.isModified();
  }

  @Override
  public void apply() throws ConfigurationException {
    myForm.apply();
  }

  @Override
  public void reset() {
    myForm.reset();
  }

  @Override
  public void disposeUIResources() {
  }

  @Nls
  @Override
  public String getDisplayName() {
    return DISPLAY_NAME;
  }

  @Override
  public Icon getIcon() {
    return null;
  }

  @Override
  public String getHelpTopic() {
    return "settings.php.debug.skipped.paths";
  }

  @NotNull
  @Override
  public String getId() {
    // The settings id is the help topic, so changing one changes both.
    return getHelpTopic();
  }

  @Override
  public Runnable enableSearch(String s) {
    return null;
  }
}
