/*
 * A run configuration form that shows and edits the settings object held by an App Engine run
 * configuration. resetEditorFrom fills six text fields from it, and applyEditorTo checks the port
 * before writing all six fields back. createEditor lays the same fields out under labels.
 */
package com.jetbrains.php.gae.run;

import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import org.jetbrains.annotations.NotNull;

import javax.swing.*;
import java.awt.*;

/**
 * The form of an App Engine run configuration: application folder, host and port of the development
 * server, extra arguments, app.yaml files and the php-cgi to use.
 */
public class AppEnginePhpRunConfigurationEditor extends SettingsEditor<AppEnginePhpRunConfiguration> {
  private final JTextField myWorkingDirectory = new JTextField();
  private final JTextField myHost = new JTextField();
  private final JTextField myPort = new JTextField();
  private final JTextField myParameters = new JTextField();
  private final JTextField myYamlFiles = new JTextField();
  private final JTextField myPhpCgiPath = new JTextField();

  public AppEnginePhpRunConfigurationEditor(Project project) {
  }

  @Override
  protected void resetEditorFrom(@NotNull AppEnginePhpRunConfiguration configuration) {
    AppEnginePhpRunSettings settings = configuration.getSettings();
    // notNullize shows unset values as empty text.
    myWorkingDirectory.setText(StringUtil.notNullize(settings.getWorkingDirectory()));
    myHost.setText(StringUtil.notNullize(settings.getHost()));
    // The port is an int, so the field always shows a number; the settings default is 8080.
    myPort.setText(String.valueOf(settings.getPort()));
    myParameters.setText(StringUtil.notNullize(settings.getParameters()));
    myYamlFiles.setText(StringUtil.notNullize(settings.getYamlFiles()));
    myPhpCgiPath.setText(StringUtil.notNullize(settings.getPhpCgiPath()));
  }

  @Override
  protected void applyEditorTo(@NotNull AppEnginePhpRunConfiguration configuration) throws ConfigurationException {
    AppEnginePhpRunSettings settings = configuration.getSettings();
    int port;
    try {
      // Surrounding blanks are trimmed, so " 8080 " parses to 8080, while empty text or "80a"
      // throws.
      port = Integer.parseInt(myPort.getText().trim());
    }
    catch (NumberFormatException e) {
      // This is thrown before any setter runs, so a bad port leaves every stored setting
      // unchanged.
      throw new ConfigurationException("Port must be a number");
    }
    // Text is stored as typed, so a cleared field stores an empty string rather than null.
    settings.setWorkingDirectory(myWorkingDirectory.getText());
    settings.setHost(myHost.getText());
    settings.setPort(port);
    settings.setParameters(myParameters.getText());
    settings.setYamlFiles(myYamlFiles.getText());
    settings.setPhpCgiPath(myPhpCgiPath.getText());
  }

  @Override
  protected @NotNull JComponent createEditor() {
    // The grid has two columns and open rows, so adding each label just before its field puts them
    // side by side; the order of the adds fixes the layout.
    JPanel panel = new JPanel(new GridLayout(0, 2));
    panel.add(new JLabel("Application folder:"));
    panel.add(myWorkingDirectory);
    panel.add(new JLabel("Host:"));
    panel.add(myHost);
    panel.add(new JLabel("Port:"));
    panel.add(myPort);
    panel.add(new JLabel("Additional arguments:"));
    panel.add(myParameters);
    panel.add(new JLabel("app.yaml files:"));
    panel.add(myYamlFiles);
    panel.add(new JLabel("php-cgi path:"));
    panel.add(myPhpCgiPath);
    return panel;
  }
}
