/*
 * Wraps a WPSettingsPanel that has no project for the new-project wizard. It turns the panel's
 * input into WPProjectGeneratorSettings and its validation message into a ValidationInfo anchored
 * on the panel.
 */
package com.jetbrains.php.wordpress.generation;

import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.platform.WebProjectGenerator;
import com.jetbrains.php.wordpress.settings.WPDataService;
import com.jetbrains.php.wordpress.settings.WPSettingsPanel;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The new-project form: the WordPress installation path. A project made from it has WordPress
 * support turned on.
 */
class WPCreateProjectForm {
  private final WPSettingsPanel myPanel = new WPSettingsPanel(null, false);

  JComponent getContentPane() {
    return myPanel;
  }

  @NotNull
  WPProjectGeneratorSettings getSettings() {
    WPDataService.State state = new WPDataService.State();
    // Set before apply, so the built state has support on whatever the panel holds, while apply
    // fills in the rest.
    state.setEnabled(true);
    myPanel.apply(state);
    return new WPProjectGeneratorSettings(state);
  }

  @Nullable
  ValidationInfo validate() {
    String message = myPanel.getValidationMessage();
    return message == null ? null : new ValidationInfo(message, myPanel);
  }

  void addSettingsStateListener(@NotNull WebProjectGenerator.SettingsStateListener listener) {
    // Each panel change re-runs validate, so the wizard learns whether the input is valid now.
    myPanel.addComponentChangesListener(() -> listener.stateChanged(validate() == null));
  }
}
