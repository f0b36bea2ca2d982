// Stand-in for the IDE platform's ProjectGeneratorPeer: a generator's settings form in the wizard.
package com.intellij.platform;

import com.intellij.ide.util.projectWizard.SettingsStep;
import com.intellij.openapi.ui.ValidationInfo;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;

public interface ProjectGeneratorPeer<T> {
  /** The settings form; a peer gives this one or the one below. */
  default @NotNull JComponent getComponent() {
    return new javax.swing.JPanel();
  }

  /** The settings form beside the wizard's location field; by default the form above. */
  default @NotNull JComponent getComponent(@NotNull com.intellij.openapi.ui.TextFieldWithBrowseButton locationField, @NotNull Runnable checkValid) {
    return getComponent();
  }

  void buildUI(@NotNull SettingsStep settingsStep);

  @NotNull T getSettings();

  @Nullable ValidationInfo validate();

  boolean isBackgroundJobRunning();

  void addSettingsStateListener(@NotNull WebProjectGenerator.SettingsStateListener listener);

  /** The listener hears whether the settings are valid each time they change. */
  default void addSettingsListener(@NotNull SettingsListener listener) {
  }

  interface SettingsListener {
    void stateChanged(boolean validSettings);
  }
}
