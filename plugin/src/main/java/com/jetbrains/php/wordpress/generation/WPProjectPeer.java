/*
 * Adapts a single WPCreateProjectForm, created with the peer, to the project wizard's
 * generator-peer interface. The same content pane is returned by getComponent and added by
 * buildUI. Settings, validation and state listeners all go to that form.
 */
package com.jetbrains.php.wordpress.generation;

import com.intellij.ide.util.projectWizard.SettingsStep;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.platform.ProjectGeneratorPeer;
import com.intellij.platform.WebProjectGenerator;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WPProjectPeer implements ProjectGeneratorPeer<WPProjectGeneratorSettings> {
  private final WPCreateProjectForm myForm;

  public WPProjectPeer() {
    myForm = new WPCreateProjectForm();
  }

  @NotNull
  @Override
  public JComponent getComponent(@NotNull TextFieldWithBrowseButton myLocationField, @NotNull Runnable checkValid) {
    return myForm.getContentPane();
  }


  @Override
  public void buildUI(@NotNull SettingsStep settingsStep) {
    settingsStep.addSettingsComponent(myForm.getContentPane());
  }

  @NotNull
  @Override
  public WPProjectGeneratorSettings getSettings() {
    return myForm.getSettings();
  }

  @Nullable
  @Override
  public ValidationInfo validate() {
    return myForm.validate();
  }

  /**
   * Always reports no background job, since the peer starts none.
   */
  @Override
  public boolean isBackgroundJobRunning() {
    return false;
  }

  @Override
  public void addSettingsStateListener(@NotNull WebProjectGenerator.SettingsStateListener listener) {
    myForm.addSettingsStateListener(listener);
  }
}
