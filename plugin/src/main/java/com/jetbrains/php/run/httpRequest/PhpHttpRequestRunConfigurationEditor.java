/*
 * Edits an HTTP request run configuration through five labelled inputs in a two-column grid.
 * resetEditorFrom copies the configuration's server name, URL, method, query and body into the
 * inputs, and applyEditorTo writes them back the same way, the last three through the
 * PhpHttpRequestSettings held by the settings.
 */
package com.jetbrains.php.run.httpRequest;

import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.run.PhpHttpRequestSettings;

import java.awt.GridLayout;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;

/**
 * Form of the HTTP request run configuration: the server, the path on it, the request method,
 * the query string and the request body.
 */
public class PhpHttpRequestRunConfigurationEditor extends SettingsEditor<PhpHttpRequestRunConfiguration> {
  /**
   * Zero rows means the grid grows a row for each label and input pair.
   */
  private final JPanel myMainPanel = new JPanel(new GridLayout(0, 2));
  private final JTextField myServerNameField = new JTextField();
  private final JTextField myUrlField = new JTextField();
  /**
   * Offers every RequestMethod constant, in declaration order.
   */
  private final JComboBox<PhpHttpRequestSettings.RequestMethod> myRequestMethodComboBox =
    new JComboBox<>(PhpHttpRequestSettings.RequestMethod.values());
  private final JTextField myQueryStringField = new JTextField();
  private final JTextArea myRequestBodyArea = new JTextArea();

  public PhpHttpRequestRunConfigurationEditor(@NotNull Project project) {
    // The order of these calls is the order of the rows on screen.
    addRow("Server:", myServerNameField);
    addRow("URL:", myUrlField);
    addRow("Request method:", myRequestMethodComboBox);
    addRow("Query:", myQueryStringField);
    addRow("Request body:", myRequestBodyArea);
  }

  private void addRow(@NotNull String label, @NotNull JComponent component) {
    // Label before input keeps labels in the left column; adding one without the other would shift
    // every later row.
    myMainPanel.add(new JLabel(label));
    myMainPanel.add(component);
  }

  @Override
  protected void resetEditorFrom(@NotNull PhpHttpRequestRunConfiguration configuration) {
    PhpHttpRequestRunConfiguration.Settings settings = configuration.getSettings();
    myServerNameField.setText(settings.getServerName());
    myUrlField.setText(settings.getUrl());
    PhpHttpRequestSettings requestSettings = settings.getHttpRequestSettings();
    myRequestMethodComboBox.setSelectedItem(requestSettings.getRequestMethod());
    myQueryStringField.setText(requestSettings.getQueryString());
    myRequestBodyArea.setText(requestSettings.getRequestBody());
  }

  @Override
  protected void applyEditorTo(@NotNull PhpHttpRequestRunConfiguration configuration) {
    PhpHttpRequestRunConfiguration.Settings settings = configuration.getSettings();
    settings.setServerName(myServerNameField.getText());
    settings.setUrl(myUrlField.getText());
    PhpHttpRequestSettings requestSettings = settings.getHttpRequestSettings();
    // The combo box holds only RequestMethod constants, so the cast cannot fail.
    requestSettings.setRequestMethod((PhpHttpRequestSettings.RequestMethod)myRequestMethodComboBox.getSelectedItem());
    requestSettings.setQueryString(myQueryStringField.getText());
    requestSettings.setRequestBody(myRequestBodyArea.getText());
  }

  @Override
  protected @NotNull JComponent createEditor() {
    // Returns the panel filled in the constructor, the same one on every call.
    return myMainPanel;
  }
}
