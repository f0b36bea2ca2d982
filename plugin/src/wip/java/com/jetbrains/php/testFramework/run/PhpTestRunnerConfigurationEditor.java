package com.jetbrains.php.testFramework.run;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.util.TextFieldCompletionProvider;
import com.jetbrains.php.testFramework.PhpTestFrameworkType;

import java.awt.GridLayout;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The test runner part of a test run configuration's editor: what to run (a scope and its path,
 * file, method or type), an alternative configuration file and the runner's options.
 */
public class PhpTestRunnerConfigurationEditor {
  private final JPanel myPanel = new JPanel(new GridLayout(0, 1));
  private final Map<PhpTestRunnerSettings.Scope, JRadioButton> myScopeButtons = new EnumMap<>(PhpTestRunnerSettings.Scope.class);
  private final Map<PhpTestRunnerSettings.Scope, TextFieldWithBrowseButton> myFields = new EnumMap<>(PhpTestRunnerSettings.Scope.class);
  private final JComboBox<String> myTypeComboBox = new JComboBox<>();
  private final JCheckBox myUseConfigurationFileCheckBox = new JCheckBox();
  private final TextFieldWithBrowseButton myConfigurationFileField = new TextFieldWithBrowseButton();
  private final JTextField myRunnerOptionsField = new JTextField();
  private final JLabel myRunnerOptionsDocumentation = new JLabel();

  public PhpTestRunnerConfigurationEditor() {
    for (PhpTestRunnerSettings.Scope scope : PhpTestRunnerSettings.Scope.values()) {
      myFields.put(scope, new TextFieldWithBrowseButton());
    }
  }

  /**
   * Shows a choice for each named scope with its field (the plain method field here offers no
   * completion popup, so the provider is not installed).
   */
  public void init(@NotNull Project project,
                   @NotNull Map<PhpTestRunnerSettings.Scope, @Nls String> scopes,
                   @NotNull TextFieldCompletionProvider methodCompletionProvider,
                   @NotNull PhpTestFrameworkType frameworkType,
                   @Nullable String interpreterName) {
    ButtonGroup group = new ButtonGroup();
    for (Map.Entry<PhpTestRunnerSettings.Scope, String> entry : scopes.entrySet()) {
      JRadioButton button = new JRadioButton(entry.getValue());
      group.add(button);
      myScopeButtons.put(entry.getKey(), button);
      myPanel.add(button);
      myPanel.add(entry.getKey() == PhpTestRunnerSettings.Scope.Type ? myTypeComboBox : myFields.get(entry.getKey()));
    }
    myPanel.add(myUseConfigurationFileCheckBox);
    myPanel.add(myConfigurationFileField);
    myPanel.add(myRunnerOptionsField);
    myPanel.add(myRunnerOptionsDocumentation);
  }

  public void setSupportedTypes(@NotNull List<@Nls String> types) {
    myTypeComboBox.removeAllItems();
    for (String type : types) {
      myTypeComboBox.addItem(type);
    }
  }

  /** Where the runner's command line options are described. */
  public void setRunnerOptionsDocumentation(@NotNull String documentation) {
    myRunnerOptionsDocumentation.setText(documentation);
  }

  public @NotNull TextFieldWithBrowseButton getByScope(@NotNull PhpTestRunnerSettings.Scope scope) {
    return scope == PhpTestRunnerSettings.Scope.ConfigurationFile ? myConfigurationFileField : myFields.get(scope);
  }

  public void resetEditorFrom(@NotNull PhpTestRunnerSettings settings) {
    JRadioButton button = myScopeButtons.get(settings.getScope());
    if (button != null) button.setSelected(true);
    myTypeComboBox.setSelectedItem(settings.getSelectedType());
    getByScope(PhpTestRunnerSettings.Scope.Directory).setText(notNull(settings.getDirectoryPath()));
    getByScope(PhpTestRunnerSettings.Scope.File).setText(notNull(settings.getFilePath()));
    getByScope(PhpTestRunnerSettings.Scope.Method).setText(notNull(settings.getMethodName()));
    myUseConfigurationFileCheckBox.setSelected(settings.isUseAlternativeConfigurationFile());
    myConfigurationFileField.setText(notNull(settings.getConfigurationFilePath()));
    myRunnerOptionsField.setText(notNull(settings.getTestRunnerOptions()));
  }

  public void applyEditorTo(@NotNull PhpTestRunnerSettings settings) {
    for (Map.Entry<PhpTestRunnerSettings.Scope, JRadioButton> entry : myScopeButtons.entrySet()) {
      if (entry.getValue().isSelected()) settings.setScope(entry.getKey());
    }
    settings.setSelectedType((String)myTypeComboBox.getSelectedItem());
    settings.setDirectoryPath(getByScope(PhpTestRunnerSettings.Scope.Directory).getText());
    settings.setFilePath(getByScope(PhpTestRunnerSettings.Scope.File).getText());
    settings.setMethodName(getByScope(PhpTestRunnerSettings.Scope.Method).getText());
    settings.setUseAlternativeConfigurationFile(myUseConfigurationFileCheckBox.isSelected());
    settings.setConfigurationFilePath(myConfigurationFileField.getText());
    settings.setTestRunnerOptions(myRunnerOptionsField.getText());
  }

  public @NotNull JComponent getComponent() {
    return myPanel;
  }

  public JComponent $$$getRootComponent$$$() {
    return myPanel;
  }

  private static @NotNull String notNull(@Nullable String value) {
    return value == null ? "" : value;
  }
}
