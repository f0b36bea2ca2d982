/*
 * A wizard page for the Joomla generator that delegates to one create-project form. The same
 * content pane is returned as the component and added to the settings step, and settings,
 * validation and listeners all come from the form.
 */
package com.jetbrains.php.joomla.generation;

import com.intellij.ide.util.projectWizard.SettingsStep;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.platform.WebProjectGenerator;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;

/**
 * The wizard page of the Joomla project generator: shows the create-project form and passes its
 * settings, checks and change listeners through.
 */
class JoomlaProjectPeer implements WebProjectGenerator.GeneratorPeer<JoomlaProjectGeneratorSettings> {
  private final JoomlaCreateProjectForm myForm = new JoomlaCreateProjectForm();

  @Override
  public @NotNull JComponent getComponent() {
    return myForm.getContentPane();
  }

  @Override
  public void buildUI(@NotNull SettingsStep settingsStep) {
    settingsStep.addSettingsComponent(myForm.getContentPane());
  }

  @Override
  public @NotNull JoomlaProjectGeneratorSettings getSettings() {
    return myForm.getSettings();
  }

  @Override
  public @Nullable ValidationInfo validate() {
    // A null result means the form found nothing to report.
    return myForm.validate();
  }

  @Override
  public boolean isBackgroundJobRunning() {
    // No background work is done here, so the wizard never waits on this page.
    return false;
  }

  @Override
  public void addSettingsStateListener(@NotNull WebProjectGenerator.SettingsStateListener listener) {
    myForm.addSettingsStateListener(listener);
  }
}
