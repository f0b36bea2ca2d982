/*
 * Ties a support checkbox and a WPSettingsPanel to the project's WPDataService. reset loads the
 * service into the controls, and isModified compares the controls with the service. apply first
 * validates the panel, then writes the controls into the service's state and stores it with
 * setState.
 */
package com.jetbrains.php.wordpress.settings;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.options.ConfigurationException;
import com.jetbrains.php.wordpress.WPBundle;

import java.awt.BorderLayout;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

/**
 * The project's WordPress settings page: whether support is on and where WordPress is installed.
 */
public class WPConfigurable implements Configurable {
  private final Project myProject;
  protected final JCheckBox myEnabledCheckBox = new JCheckBox(WPBundle.message("wp.settings.enable.integration"));
  private final WPSettingsPanel mySettingsPanel;

  public WPConfigurable(@NotNull Project project) {
    myProject = project;
    mySettingsPanel = new WPSettingsPanel(project, true);
    // Ticking or unticking the box enables or disables the path panel at once, before anything is
    // applied.
    myEnabledCheckBox.addActionListener(e -> updateSettingsPanelEnabled());
  }

  @Override
  public String getDisplayName() {
    return WPBundle.message("wp.settings.display.name");
  }

  @Override
  public JComponent createComponent() {
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(myEnabledCheckBox, BorderLayout.NORTH);
    panel.add(mySettingsPanel, BorderLayout.CENTER);
    return panel;
  }

  /**
   * The path field takes input only while support is ticked.
   */
  protected void updateSettingsPanelEnabled() {
    mySettingsPanel.setEnabled(myEnabledCheckBox.isSelected());
  }

  @Override
  public boolean isModified() {
    WPDataService dataService = WPDataService.getInstance(myProject);
    return dataService.isEnabled() != myEnabledCheckBox.isSelected() || mySettingsPanel.isModified(dataService);
  }

  @Override
  public void apply() throws ConfigurationException {
    String message = mySettingsPanel.getValidationMessage();
    // An invalid panel stops apply before the service changes, and the message is shown to the
    // user.
    if (message != null) {
      throw new ConfigurationException(message);
    }
    WPDataService dataService = WPDataService.getInstance(myProject);
    // Starting from the service's current state keeps any fields that neither the checkbox nor the
    // panel sets.
    WPDataService.State state = dataService.getState();
    state.setEnabled(myEnabledCheckBox.isSelected());
    mySettingsPanel.apply(state);
    dataService.setState(state);
  }

  @Override
  public void reset() {
    WPDataService dataService = WPDataService.getInstance(myProject);
    myEnabledCheckBox.setSelected(dataService.isEnabled());
    mySettingsPanel.reset(dataService);
    // Needed after loading because setSelected fires no action event, so the listener would not
    // bring the panel in line with the checkbox.
    updateSettingsPanelEnabled();
  }
}
