/*
 * Supplies the wizard UI for the workshop template. The settings panel is the peer's component and
 * also the source of the settings that the generator reads its branch from. buildUI adds a
 * read-only description pane to the settings step.
 */
package com.jetbrains.php.workshop.generation;

import com.intellij.ide.util.projectWizard.SettingsStep;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.platform.ProjectGeneratorPeer;
import com.intellij.platform.WebProjectGenerator;
import com.intellij.ui.components.JBScrollPane;
import com.jetbrains.php.workshop.PhpStormWorkshopBundle;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTextPane;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpStormWorkshopPeer implements ProjectGeneratorPeer<PhpStormWorkshopType> {
  private final PhpStormWorkshopSettingsPanel myForm = new PhpStormWorkshopSettingsPanel();

  @NotNull
  @Override
  public JComponent getComponent() {
    return myForm;
  }

  /**
   * Shows the bundle's description text in a non-editable text pane, wrapped in a scroll pane with
   * a "Description" titled border.
   */
  public void buildUI(@NotNull final SettingsStep settingsStep) {
    JTextPane phpStormWorkshopLabel = new JTextPane();
    phpStormWorkshopLabel.setEnabled(true);
    phpStormWorkshopLabel.setText(PhpStormWorkshopBundle.message("workshop.description"));
    phpStormWorkshopLabel.setEditable(false);

    JBScrollPane scrollPane = new JBScrollPane(phpStormWorkshopLabel);
    scrollPane.setBorder(BorderFactory.createTitledBorder("Description"));
    settingsStep.addSettingsComponent(scrollPane);
  }

  @NotNull
  @Override
  public PhpStormWorkshopType getSettings() {
    return myForm.getSettings();
  }

  @Nullable
  @Override
  public ValidationInfo validate() {
    // Returning null reports the settings as valid, so the wizard never blocks on this peer.
    return null;
  }

  @Override
  public boolean isBackgroundJobRunning() {
    return false;
  }

  @Override
  public void addSettingsStateListener(@NotNull WebProjectGenerator.SettingsStateListener listener) {
  }
}
