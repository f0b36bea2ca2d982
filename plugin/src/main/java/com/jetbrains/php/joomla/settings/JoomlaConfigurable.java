/*
 * A settings page for the Joomla! integration that edits the project's JoomlaDataService state.
 * reset loads the enabled flag and the panel from the service, and isModified compares them. apply
 * builds a new State from the check box and the panel and hands it to the service whole.
 */
package com.jetbrains.php.joomla.settings;

import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.project.Project;
import com.intellij.ui.components.JBCheckBox;
import com.jetbrains.php.joomla.JoomlaBundle;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;
import javax.swing.JPanel;
import java.awt.BorderLayout;

/**
 * The Joomla! settings page: a check box that turns the integration on, above the settings panel
 * that it enables.
 */
public class JoomlaConfigurable implements SearchableConfigurable {
  private final JoomlaDataService myService;
  private final JoomlaSettingsPanel mySettingsForm;
  private final JPanel myMainPanel = new JPanel(new BorderLayout());
  protected final JBCheckBox myEnableJoomlaIntegrationJBCheckBox = new JBCheckBox();

  public JoomlaConfigurable(Project project) {
    myService = JoomlaDataService.getInstance(project);
    mySettingsForm = new JoomlaSettingsPanel(project, true, false);
    myEnableJoomlaIntegrationJBCheckBox.setText("Enable Joomla! integration");
    // Clicking the check box enables or disables the settings panel at once.
    myEnableJoomlaIntegrationJBCheckBox.addActionListener(e -> updateSettingsPanelEnabled());
    myMainPanel.add(myEnableJoomlaIntegrationJBCheckBox, BorderLayout.NORTH);
    myMainPanel.add(mySettingsForm, BorderLayout.CENTER);
    // This runs once at construction, while the box is still unchecked, so the panel starts
    // disabled.
    updateSettingsPanelEnabled();
  }

  protected void updateSettingsPanelEnabled() {
    mySettingsForm.setEnabled(myEnableJoomlaIntegrationJBCheckBox.isSelected());
  }

  @Nls
  @Override
  public String getDisplayName() {
    return JoomlaBundle.message("joomla.plugin.title");
  }

  @Nullable
  @Override
  public String getHelpTopic() {
    return "reference.settings.joomla";
  }

  @Nullable
  @Override
  public JComponent createComponent() {
    return myMainPanel;
  }

  @Override
  public boolean isModified() {
    return myService.isEnabled() != myEnableJoomlaIntegrationJBCheckBox.isSelected() || mySettingsForm.isModified(myService);
  }

  @Override
  public void apply() throws ConfigurationException {
    // A fresh State is filled rather than the current one edited, so the service sees the change
    // only when setState runs.
    JoomlaDataService.State state = new JoomlaDataService.State();
    state.setEnabled(myEnableJoomlaIntegrationJBCheckBox.isSelected());
    mySettingsForm.apply(state);
    myService.setState(state);
  }

  @Override
  public void reset() {
    myEnableJoomlaIntegrationJBCheckBox.setSelected(myService.isEnabled());
    mySettingsForm.reset(myService);
    // setSelected fires no action event, so the panel's enabled state is brought in line by hand
    // after loading.
    updateSettingsPanelEnabled();
  }

  @NotNull
  @Override
  public String getId() {
    // The identifier under which this page is found among the searchable settings.
    return "php.joomla.base.configurable";
  }
}
