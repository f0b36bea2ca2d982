/*
 * Connects the Composer create-project form to the web project wizard. Each peer builds one form
 * and delegates every call to it. The same content pane serves both the standalone component and
 * the settings step, and settings, validation and state listeners all come from the form.
 */
package com.jetbrains.php.composer;

import com.intellij.ide.util.projectWizard.SettingsStep;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.platform.WebProjectGenerator;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposerProjectPeer implements WebProjectGenerator.GeneratorPeer<ComposerProjectSettings> {
  private final ComposerCreateProjectForm myForm;

  public ComposerProjectPeer() {
    myForm = new ComposerCreateProjectForm();
  }

  @NotNull
  @Override
  public JComponent getComponent() {
    return myForm.getContentPane();
  }

  @Override
  public void buildUI(@NotNull SettingsStep settingsStep) {
    settingsStep.addSettingsComponent(myForm.getContentPane());
  }

  @NotNull
  @Override
  public ComposerProjectSettings getSettings() {
    return myForm.getSettings();
  }

  @Nullable
  @Override
  public ValidationInfo validate() {
    return myForm.validate();
  }

  @Override
  public boolean isBackgroundJobRunning() {
    // Always answers false, so the wizard never waits on a background job from this peer.
    return false;
  }

  @Override
  public void addSettingsStateListener(@NotNull WebProjectGenerator.SettingsStateListener listener) {
    myForm.addSettingsStateListener(listener);
  }

}
