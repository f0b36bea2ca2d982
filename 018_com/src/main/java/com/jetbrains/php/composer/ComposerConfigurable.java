/*
 * Settings page that edits a project's ComposerDataService through a ComposerPathForm. The form is
 * created on the first createComponent call and reused after that. isModified, apply and reset
 * delegate to the form and do nothing until it exists.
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
  private final ComposerDataService myService;
  private ComposerPathForm myForm;

  public ComposerConfigurable(final Project project) {
    myProject = project;
    myService = ComposerDataService.getInstance(project);
  }

  @NotNull
  @Override
  public String getId() {
    return "reference.webide.settings.project.settings.php.composer";
  }

  @Nullable
  @Override
  public Runnable enableSearch(final String option) {
    // Returning null means a search hit has no extra action to run on this page.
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
    // Created lazily and kept, so repeated calls return the same content pane with its current
    // edits.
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
    if (myForm != null) {
      myForm.apply(myService);
    }
  }

  @Override
  public void reset() {
    if (myForm != null) {
      myForm.reset(myService);
    }
  }

  /**
   * The form is not released, so a later createComponent reuses it.
   */
  @Override
  public void disposeUIResources() {
  }
}
