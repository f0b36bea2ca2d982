// Stand-in for the IDE platform's SettingsStep: the wizard step that a generator adds its fields to.
package com.intellij.ide.util.projectWizard;

import org.jetbrains.annotations.NotNull;

import javax.swing.JComponent;

public interface SettingsStep {
  void addSettingsField(@NotNull String label, @NotNull JComponent field);

  void addSettingsComponent(@NotNull JComponent component);

  default WizardContext getContext() {
    return new WizardContext();
  }

  default void addExpertPanel(@NotNull JComponent panel) {
  }

  default void addExpertField(@NotNull String label, @NotNull JComponent field) {
  }
}
