/*
 * Shows the project's Composer settings as a settings page. The form is built on the first
 * createComponent call and reused after that. isModified, apply and reset each pass that form the
 * project's ComposerDataService, and they do nothing while the form has not been built yet.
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

public class ComposerConfigurable implements Configurable.NoScroll, SearchableConfigurable {
  @NotNull private final Project myProject;
  private final ComposerDataService myService;
  /**
   * Stays null until createComponent runs, so isModified reports false and apply and reset return
   * without touching the service.
   */
  private ComposerPathForm myForm;

  public ComposerConfigurable(@NotNull Project project) {
    myProject = project;
    myService = ComposerDataService.getInstance(myProject);
  }

  @NotNull
  @Override
  public String getId() {
    return "reference.webide.settings.project.settings.php.composer";
  }

  @Nullable
  @Override
  public Runnable enableSearch(String option) {
    return null;
  }

  @Nls
  @Override
  public String getDisplayName() {
    return PhpBundle.message("framework.composer.configurable.title");
  }

  @Nullable
  @Override
  public String getHelpTopic() {
    return "settings.php.composer";
  }

  @Nullable
  @Override
  public JComponent createComponent() {
    // Building the form only once means repeated createComponent calls return the same panel, with
    // any edits still in it.
    if (myForm == null) {
      myForm = new ComposerPathForm(myProject, null, true);
    }
    return myForm.getContentPane();
  }

  @Override
  public boolean isModified() {
    if (myForm == null) return false;
    return myForm.isModified(myService);
  }

  @Override
  public void apply() throws ConfigurationException {
    if (myForm == null) return;
    myForm.apply(myService);
  }

  @Override
  public void reset() {
    if (myForm == null) return;
    myForm.reset(myService);
  }

  @Override
  public void disposeUIResources() {
  }
}
