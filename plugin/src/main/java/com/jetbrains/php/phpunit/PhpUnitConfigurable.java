/*
 * Provides the project's PHPUnit settings page. The form is built on the first createComponent
 * call from the project's local PHPUnit settings, and isModified, apply and reset all pass through
 * to it. createFix returns a Runnable that opens this settings page for a given project.
 */
package com.jetbrains.php.phpunit;

import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.NonDefaultProjectConfigurable;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.ui.PhpUiUtil;
import com.intellij.openapi.options.Configurable;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpUnitConfigurable implements SearchableConfigurable, NonDefaultProjectConfigurable {
  public static final String DISPLAY_NAME = PhpBundle.message("PhpUnitConfigurable.display.name");
  public static final String HELP_TOPIC = "reference.webide.settings.project.settings.php.phpunit";

  private Configurable myForm;

  @NotNull
  private final Project myProject;

  public PhpUnitConfigurable(@NotNull Project project) {
    this.myProject = project;
  }

  @NotNull
  public String getId() {
    // The ID is the same string as the help topic.
    return getHelpTopic();
  }

  public Runnable enableSearch(String option) {
    // No search action is returned for any option.
    return null;
  }

  @Nls
  public String getDisplayName() {
    return DISPLAY_NAME;
  }

  public String getHelpTopic() {
    return HELP_TOPIC;
  }

  public JComponent createComponent() {
    // The form is built once and reused on later calls, so edits stay in the same form instance.
    if (myForm == null) {
      myForm = new PhpUnitConfigurableForm<>(myProject, PhpUnitSettingsManager.getInstance(myProject).getLocalSettings());
    }

    return myForm.createComponent();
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

  /**
   * Nothing is released here; the form is kept for the next createComponent call.
   */
  public void disposeUIResources() {
  }

  @NotNull
  public static Runnable createFix(@NotNull final Project project) {
    final Runnable fix = new Runnable() {
      public void run() {
        // Each run creates a new configurable for the project and opens it through the PHP UI
        // helper.
        PhpUiUtil.editConfigurable(project, new PhpUnitConfigurable(project));
      }
    };

    return fix;
  }
}
