/*
 * Supplies the settings UI for the workshop project generator. getComponent hands out one panel
 * created with the peer, and getSettings reads from that same panel, so both work on a single form
 * instance. buildUI adds a read-only description text in a titled scroll pane to the wizard's
 * settings step. validate always returns null, so it reports no error, and the peer never reports
 * background work.
 */
package com.jetbrains.php.workshop.generation;

import com.intellij.ide.util.projectWizard.SettingsStep;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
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

public final class PhpStormWorkshopPeer implements ProjectGeneratorPeer<PhpStormWorkshopType> {
  /**
   * Shared by getComponent and getSettings, so the settings come from the panel that is shown.
   */
  private final PhpStormWorkshopSettingsPanel myForm = new PhpStormWorkshopSettingsPanel();

  @NotNull
  @Override
  public JComponent getComponent(@NotNull TextFieldWithBrowseButton myLocationField, @NotNull Runnable checkValid) {
    // The location field and checkValid callback are ignored.
    return myForm;
  }

  @Override
  public void buildUI(@NotNull SettingsStep settingsStep) {
    JTextPane textPane = new JTextPane();
    textPane.setEnabled(true);
    textPane.setText(PhpStormWorkshopBundle.message("workshop.description"));
    // Set after the text is filled, leaving the description read-only for the user.
    textPane.setEditable(false);

    JBScrollPane scrollPane = new JBScrollPane(textPane);
    scrollPane.setBorder(BorderFactory.createTitledBorder(PhpStormWorkshopBundle.message("inspection.tool.in.browser.description.title")));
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
