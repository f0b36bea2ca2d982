/*
 * Supplies the settings side of the empty PHP project wizard with no inputs: an empty panel, a
 * plain Object as its settings, no validation error and no background work, so there is nothing to
 * fill in or wait for.
 */
package com.jetbrains.php.config.generation;

import com.intellij.ide.util.projectWizard.SettingsStep;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.platform.ProjectGeneratorPeer;
import com.intellij.platform.WebProjectGenerator;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpEmptyProjectPeer implements ProjectGeneratorPeer<Object> {
  @Override
  public @NotNull JComponent getComponent() {
    return new JPanel();
  }

  @Override
  public void buildUI(@NotNull SettingsStep settingsStep) {
    // nothing to do
  }

  @NotNull
  @Override
  public Object getSettings() {
    // A fresh empty object on each call.
    return new Object();
  }

  @Nullable
  @Override
  public ValidationInfo validate() {
    // Null means the input is valid, so this step never reports an error.
    return null;
  }

  @Override
  public boolean isBackgroundJobRunning() {
    return false;
  }

  @Override
  public void addSettingsStateListener(@NotNull WebProjectGenerator.SettingsStateListener listener) {
    // nothing to do
  }
}
