/*
 * Builds a two-column Swing form for the PHPUnit test settings and copies values between the form
 * and a PhpUnitTestRunnerSettings object. The constructor lays out every control once.
 * resetEditorFrom fills the controls from the settings, and applyEditorTo writes them back field
 * for field in the same order, so a value added to one method must also be added to the other.
 * getRootComponent returns the panel for embedding.
 */
package com.jetbrains.php.phpunit;

import com.intellij.openapi.project.Project;

import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;

/**
 * The test part of the PHPUnit run configuration form: what to run (scope with its directory, file,
 * class, method or configuration file) and the extra runner options.
 */
public class PhpUnitTestRunnerConfigurationEditor {
  /**
   * A GridLayout with zero rows grows as many rows as needed and has two columns. Components
   * therefore fill left then right, and each pair of add calls becomes one row. Adding a single
   * extra component would shift every later row.
   */
  private final JPanel myMainPanel = new JPanel(new GridLayout(0, 2));
  private final JComboBox<PhpUnitTestRunnerSettings.Scope> myScopeComboBox = new JComboBox<>(PhpUnitTestRunnerSettings.Scope.values());
  private final JTextField myDirectoryField = new JTextField();
  private final JTextField myFileField = new JTextField();
  private final JTextField myClassField = new JTextField();
  private final JTextField myMethodField = new JTextField();
  private final JCheckBox myUseConfigurationFileCheckBox = new JCheckBox("Use alternative configuration file");
  private final JTextField myConfigurationFileField = new JTextField();
  private final JCheckBox myUseBootstrapFileCheckBox = new JCheckBox("Use alternative bootstrap file");
  private final JTextField myBootstrapFileField = new JTextField();
  private final JTextField myTestRunnerOptionsField = new JTextField();

  public PhpUnitTestRunnerConfigurationEditor() {
    addRow("Test scope:", myScopeComboBox);
    addRow("Directory:", myDirectoryField);
    addRow("File:", myFileField);
    addRow("Class:", myClassField);
    addRow("Method:", myMethodField);
    // Each check box takes the label column itself and sits on the same row as its path field.
    myMainPanel.add(myUseConfigurationFileCheckBox);
    myMainPanel.add(myConfigurationFileField);
    myMainPanel.add(myUseBootstrapFileCheckBox);
    myMainPanel.add(myBootstrapFileField);
    addRow("Test runner options:", myTestRunnerOptionsField);
  }

  private void addRow(@NotNull String label, @NotNull JComponent component) {
    myMainPanel.add(new JLabel(label));
    myMainPanel.add(component);
  }

  public void init(@NotNull Project project) {
  }

  /**
   * A null string from the settings just clears a text field, as JTextComponent.setText does, but
   * applyEditorTo then stores an empty string rather than null.
   */
  public void resetEditorFrom(@NotNull PhpUnitTestRunnerSettings settings) {
    myScopeComboBox.setSelectedItem(settings.getScope());
    myDirectoryField.setText(settings.getDirectoryPath());
    myFileField.setText(settings.getFilePath());
    myClassField.setText(settings.getClassName());
    myMethodField.setText(settings.getMethodName());
    myUseConfigurationFileCheckBox.setSelected(settings.isUseAlternativeConfigurationFile());
    myConfigurationFileField.setText(settings.getConfigurationFilePath());
    myUseBootstrapFileCheckBox.setSelected(settings.isUseAlternativeBootstrapFile());
    myBootstrapFileField.setText(settings.getBootstrapFilePath());
    myTestRunnerOptionsField.setText(settings.getTestRunnerOptions());
  }

  public void applyEditorTo(@NotNull PhpUnitTestRunnerSettings settings) {
    // The combo box holds only Scope values, so the cast holds; with no selection it passes null.
    settings.setScope((PhpUnitTestRunnerSettings.Scope)myScopeComboBox.getSelectedItem());
    settings.setDirectoryPath(myDirectoryField.getText());
    settings.setFilePath(myFileField.getText());
    settings.setClassName(myClassField.getText());
    settings.setMethodName(myMethodField.getText());
    // Each check box and its path are saved independently, so a path is kept even when its box is
    // clear.
    settings.setUseAlternativeConfigurationFile(myUseConfigurationFileCheckBox.isSelected());
    settings.setConfigurationFilePath(myConfigurationFileField.getText());
    settings.setUseAlternativeBootstrapFile(myUseBootstrapFileCheckBox.isSelected());
    settings.setBootstrapFilePath(myBootstrapFileField.getText());
    settings.setTestRunnerOptions(myTestRunnerOptionsField.getText());
  }

  public JComponent getRootComponent() {
    return myMainPanel;
  }
}
