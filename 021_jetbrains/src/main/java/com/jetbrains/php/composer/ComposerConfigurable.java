/*
 * Provides the project settings page for Composer. It creates a ComposerPathForm on first request
 * and delegates change detection, apply and reset to the form, using the project's
 * ComposerDataService. Until createComponent has run, isModified returns false and apply and reset
 * do nothing.
 */
package com.jetbrains.php.composer;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.PhpBundle;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposerConfigurable implements SearchableConfigurable, Configurable.NoScroll {

  private final Project myProject;
  /**
   * The service is looked up once per configurable and is the store the form reads from and writes
   * to.
   */
  private final ComposerDataService myService;
  private ComposerPathForm myForm;

  public ComposerConfigurable(Project project) {
    myProject = project;
    myService = ComposerDataService.getInstance(myProject);
  }

  @NotNull
  public String getId() {
    return "reference.webide.settings.project.settings.php.composer";
  }

  @Nullable
  public Runnable enableSearch(String option) {
    return null;
  }

  @Nls
  public String getDisplayName() {
    return PhpBundle.message("framework.composer.configurable.title");
  }

  @Nullable
  public String getHelpTopic() {
    return "settings.php.composer";
  }

  @Nullable
  public JComponent createComponent() {
    // The form is created once and reused, so later calls return the same panel and keep any edits
    // made in it.
    if (myForm == null) {
      myForm = new ComposerPathForm(myProject, null, true);
    }
    return myForm.getContentPane();
  }

  public boolean isModified() {
    if (myForm == null) {
      return false;
    }
    return myForm.isModified(myService);
  }

  public void apply() throws ConfigurationException {
    if (myForm != null) {
      myForm.apply(myService);
    }
  }

  public void reset() {
    if (myForm != null) {
      myForm.reset(myService);
    }
  }

  public void disposeUIResources() {
  }
}
