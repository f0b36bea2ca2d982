/*
 * Supplies the project wizard's settings UI for the workshop generator. One settings panel
 * instance is both the shown component and the source of the chosen state. buildUI adds that panel
 * and a titled, scrollable description pane to the settings step.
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

public class PhpStormWorkshopPeer implements ProjectGeneratorPeer<PhpStormWorkshopState> {

  /**
   * This single panel is shared by getComponent, buildUI and getSettings, so what the user picks
   * in the wizard is exactly what getSettings returns.
   */
  private final PhpStormWorkshopSettingsPanel myForm = new PhpStormWorkshopSettingsPanel(null, false, true);

  @NotNull
  @Override
  public JComponent getComponent() {
    return myForm;
  }

  @Override
  public void buildUI(@NotNull SettingsStep settingsStep) {
    settingsStep.addSettingsField("Type", myForm);
    final JTextPane textPane = new JTextPane();
    textPane.setEnabled(true);
    // The description text comes from the plugin's message bundle under the workshop.description
    // key, so wording changes belong in the bundle.
    textPane.setText(PhpStormWorkshopBundle.message("workshop.description"));
    final JBScrollPane descriptionScrollPane = new JBScrollPane(textPane);
    descriptionScrollPane.setBorder(BorderFactory.createTitledBorder("Description"));
    settingsStep.addSettingsComponent(descriptionScrollPane);
  }

  @NotNull
  @Override
  public PhpStormWorkshopState getSettings() {
    return myForm.getSettings();
  }

  @Nullable
  @Override
  public ValidationInfo validate() {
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
