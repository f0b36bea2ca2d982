/*
 * Project settings page for Composer that wraps a ComposerPathForm around the project's
 * ComposerDataService. The form is created lazily on the first createComponent call and reused
 * after that. isModified, apply and reset delegate to it with the service and do nothing while it
 * does not exist.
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
  @NotNull
  private final Project myProject;
  private final ComposerDataService myService;
  private ComposerPathForm myForm;
  private final boolean myShowExecution;

  public ComposerConfigurable(@NotNull Project project) {
    // Shows the execution part by default.
    this(project, true);
  }

  /**
   * The third flag's meaning shows in none of its callers, and nothing here needs it; it is taken
   * as the one caller passes it.
   */
  public ComposerConfigurable(@NotNull Project project, boolean showExecution, boolean flag) {
    this(project, showExecution);
  }

  public ComposerConfigurable(@NotNull Project project, boolean showExecution) {
    myProject = project;
    // The service is looked up once per configurable and shared by every form call below.
    myService = ComposerDataService.getInstance(project);
    myShowExecution = showExecution;
  }

  @NotNull
  @Override
  public String getId() {
    return "reference.webide.settings.project.settings.php.composer";
  }

  @Nls
  @Override
  public String getDisplayName() {
    return PhpBundle.message("framework.composer.configurable.title");
  }

  @Override
  @Nullable
  public String getHelpTopic() {
    return "settings.php.composer";
  }

  @Override
  @Nullable
  public JComponent createComponent() {
    if (myForm == null) {
      // Three of the boolean arguments are false for the default project and true otherwise, and
      // the second argument is passed as null.
      myForm = new ComposerPathForm(myProject, null, !myProject.isDefault(), myShowExecution, !myProject.isDefault());
    }
    return myForm.getContentPane();
  }


  @Override
  public boolean isModified() {
    if (myForm == null) {
      // Nothing can have been edited before the form exists.
      return false;
    }
    return myForm.isModified(myService);
  }

  @Override
  public void apply() throws ConfigurationException {
    if (myForm != null) {
      // Skipped when the page was never opened, so no settings change in that case.
      myForm.apply(myService);
    }
  }

  @Override
  public void reset() {
    if (myForm != null) {
      myForm.reset(myService);
    }
  }
}
