/*
 * A Swing settings editor for remote debug run configurations that edits two values: a server name
 * and a session id. The constructor builds the form with setupUI, then wires a listener on the
 * server combo box. When no server is selected, the listener disables the session id field and
 * shows a zero-configuration info panel. resetEditorFrom copies the stored settings into the
 * widgets, and applyEditorTo writes them back, trimming the session id.
 */
package com.jetbrains.php.run.remoteDebug;

import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.components.JBLabel;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.ui.PhpInfoLabelPanel;
import com.jetbrains.php.ui.PhpServerComboBox;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.NotNull;

public class PhpRemoteDebugRunConfigurationEditor extends SettingsEditor<PhpRemoteDebugRunConfiguration> {
  private JPanel myMainPanel;
  private PhpServerComboBox myServerComboBox;
  private JTextField mySessionIdTextField;
  private JPanel myZeroConfigurationInfoPanel;
  /**
   * Kept because resetEditorFrom needs the project to fill the server combo box.
   */
  private final Project myProject;

  public PhpRemoteDebugRunConfigurationEditor(@NotNull Project project) {
    super();
    // Must run first, because setupUI assigns all widget fields; without it, registering and
    // configuring the combo box would hit null fields.
    setupUI();
    // Disposes the combo box when this editor is disposed.
    Disposer.register(this, myServerComboBox);
    myProject = project;
    // Makes "no server" a valid choice, which produces the null selection the listener below
    // checks for.
    myServerComboBox.setAllowNoServer(true);
    myServerComboBox.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        // For example, when "no server" is chosen this is false, so the session id field is
        // disabled and the info panel becomes visible.
        boolean isServerSelected = myServerComboBox.getSelectedServer() != null;

        mySessionIdTextField.setEnabled(isServerSelected);
        myZeroConfigurationInfoPanel.setVisible(!isServerSelected);
        // Tells the settings framework that the form changed, so it can refresh its modified
        // state.
        fireEditorStateChanged();
      }
    });
    String title = PhpBundle.message("PhpRemoteDebugRunConfigurationEditor.zero.configuration.info");
    String message = PhpBundle.message("PhpRemoteDebugRunConfigurationEditor.zero.configuration.link");
    PhpInfoLabelPanel panel = PhpInfoLabelPanel.create(title, UIUtil.getBalloonInformationIcon(), message, true);
    // The info panel already has a grid layout from setupUI; it is replaced with BorderLayout so
    // the label panel fills it.
    myZeroConfigurationInfoPanel.setLayout(new BorderLayout());
    myZeroConfigurationInfoPanel.add(panel, BorderLayout.CENTER);
  }

  @Override
  protected void resetEditorFrom(PhpRemoteDebugRunConfiguration config) {
    final PhpRemoteDebugRunConfiguration.Settings settings = config.getSettings();
    myServerComboBox.reset(myProject, settings.getServerName());
    mySessionIdTextField.setText(settings.getSessionId());
  }

  @Override
  protected void applyEditorTo(PhpRemoteDebugRunConfiguration config) throws ConfigurationException {
    PhpRemoteDebugRunConfiguration.Settings settings = config.getSettings();
    settings.setServerName(myServerComboBox.getSelectedServerName());
    // The session id is trimmed, so "  abc " is stored as "abc".
    settings.setSessionId(mySessionIdTextField.getText().trim());
  }

  @NotNull
  @Override
  protected JComponent createEditor() {
    return myMainPanel;
  }

  // Builds the form: configuration panel with server and session id, plus the zero-configuration info panel.
  private void setupUI() {
    JPanel panel = new JPanel();
    myMainPanel = panel;
    // Three rows: the configuration panel at row 0, the info panel at row 1, and a spacer at row 2
    // that takes up extra height.
    panel.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel.add(new Spacer(), new GridConstraints(2, 0, 1, 1, 0, 2, 1, 6, null, null, null));
    JPanel configurationPanel = new JPanel();
    // Labels sit in column 0 and inputs in column 1, with a spacer in column 2; the session id
    // field spans columns 1 and 2.
    configurationPanel.setLayout(new GridLayoutManager(2, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
    configurationPanel.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithIndent");
    panel.add(configurationPanel, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    configurationPanel.setBorder(IdeBorderFactory.PlainSmallWithIndent.createTitledBorder(null,
      ResourceBundle.getBundle("messages/PhpBundle").getString("RunConfigurationEditor.configuration"), 0, 0,
      null, null));
    PhpServerComboBox serverComboBox = new PhpServerComboBox();
    myServerComboBox = serverComboBox;
    configurationPanel.add(serverComboBox, new GridConstraints(0, 1, 1, 1, 0, 1, 3, 3, null, null, null));
    JLabel serversLabel = new JBLabel();
    serversLabel.setText("Servers:");
    configurationPanel.add(serversLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, new Dimension(46, 14), null));
    JBLabel sessionIdLabel = new JBLabel();
    sessionIdLabel.setText("Ide key(session id):");
    // With index 1, the mnemonic underline falls on the "d" of "Ide".
    sessionIdLabel.setDisplayedMnemonic('D');
    sessionIdLabel.setDisplayedMnemonicIndex(1);
    configurationPanel.add(sessionIdLabel, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    JTextField sessionIdTextField = new JTextField();
    mySessionIdTextField = sessionIdTextField;
    sessionIdTextField.setText("");
    configurationPanel.add(sessionIdTextField, new GridConstraints(1, 1, 1, 2, 0, 1, 3, 0, null, new Dimension(150, -1), null));
    configurationPanel.add(new Spacer(), new GridConstraints(0, 2, 1, 1, 0, 1, 6, 1, null, null, null));
    JPanel zeroConfigurationInfoPanel = new JPanel();
    myZeroConfigurationInfoPanel = zeroConfigurationInfoPanel;
    zeroConfigurationInfoPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel.add(zeroConfigurationInfoPanel, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null));
  }

  /**
   * Returns the same panel as createEditor.
   */
  public JComponent getRootComponent() {
    return myMainPanel;
  }
}
