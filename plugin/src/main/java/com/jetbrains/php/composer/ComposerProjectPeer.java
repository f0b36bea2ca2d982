/*
 * Connects the project wizard to a single form, created once in the constructor. Component,
 * settings, validation and listener calls are all forwarded to that form, so the wizard and the
 * form share one state.
 */
package com.jetbrains.php.composer;

import com.intellij.ide.util.projectWizard.SettingsStep;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.platform.ProjectGeneratorPeer;
import com.intellij.platform.WebProjectGenerator;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposerProjectPeer implements ProjectGeneratorPeer<ComposerProjectSettings> {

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
    // Adds the same content pane that getComponent returns, so the wizard shows one form instance
    // and not a copy.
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
    // No background work is ever reported, so the wizard never waits on this peer.
    return false;
  }

  @Override
  public void addSettingsStateListener(@NotNull WebProjectGenerator.SettingsStateListener listener) {
    myForm.addSettingsStateListener(listener);
  }
}
