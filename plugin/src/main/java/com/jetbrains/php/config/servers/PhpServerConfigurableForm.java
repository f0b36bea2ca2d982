package com.jetbrains.php.config.servers;

import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.components.JBLabel;
import com.jetbrains.php.PhpBundle;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Edits one server: its name, host and port, and its path mappings; validate() reports what the
 * server's own check rejects, and showMessage() shows such a message above the fields.
 */
public class PhpServerConfigurableForm {
  private final Project myProject;
  private final PhpServer myServer;
  private final JTextField myNameField = new JTextField();
  private final JTextField myHostField = new JTextField();
  private final JTextField myPortField = new JTextField();
  private final JBLabel myMessageLabel = new JBLabel();
  private final PhpPathMappingsConfigurable myMappingsConfigurable;
  private JPanel myPanel;

  /** The third argument's meaning is not shown by the callers (settings page: true, import preview: false). */
  public PhpServerConfigurableForm(@NotNull Project project, @NotNull PhpServer server, boolean flag) {
    myProject = project;
    myServer = server;
    myMappingsConfigurable = new PhpPathMappingsConfigurable(project, server);
  }

  public JComponent createComponent() {
    if (myPanel == null) {
      myPanel = new JPanel();
      myPanel.setLayout(new BoxLayout(myPanel, BoxLayout.Y_AXIS));
      myMessageLabel.setVisible(false);
      myPanel.add(myMessageLabel);
      addRow(PhpBundle.message("PhpServerConfigurableForm.name"), myNameField);
      addRow(PhpBundle.message("PhpServerConfigurableForm.host"), myHostField);
      addRow(PhpBundle.message("PhpServerConfigurableForm.port"), myPortField);
      myPanel.add(myMappingsConfigurable.createComponent());
      reset();
    }
    return myPanel;
  }

  private void addRow(String label, JComponent field) {
    Box row = Box.createHorizontalBox();
    row.add(new JBLabel(label));
    row.add(field);
    myPanel.add(row);
  }

  public boolean isModified() {
    return !myNameField.getText().equals(myServer.getName()) || !myHostField.getText().equals(myServer.getHost()) ||
           getPort() != myServer.getPort() || myMappingsConfigurable.isModified();
  }

  public void apply() {
    myServer.setName(myNameField.getText().trim());
    myServer.setHost(myHostField.getText().trim());
    myServer.setPort(getPort());
    myMappingsConfigurable.apply();
  }

  public void reset() {
    myNameField.setText(myServer.getName());
    myHostField.setText(myServer.getHost());
    myPortField.setText(String.valueOf(myServer.getPort()));
    myMappingsConfigurable.reset();
  }

  /** The server's own check on what the fields hold now; null when it passes. */
  public @Nullable String validate() {
    PhpServer server = myServer.clone();
    server.setName(myNameField.getText().trim());
    server.setHost(myHostField.getText().trim());
    server.setPort(getPort());
    try {
      server.checkConfiguration(myProject);
      return null;
    }
    catch (RuntimeConfigurationError e) {
      return e.getMessage();
    }
  }

  public void showMessage(@Nullable String message, @Nullable Icon icon) {
    myMessageLabel.setText(StringUtil.notNullize(message));
    myMessageLabel.setIcon(icon);
    myMessageLabel.setVisible(!StringUtil.isEmpty(message));
  }

  /** An unparsable port reads as -1, which the server's check rejects. */
  private int getPort() {
    return StringUtil.parseInt(myPortField.getText().trim(), -1);
  }
}
