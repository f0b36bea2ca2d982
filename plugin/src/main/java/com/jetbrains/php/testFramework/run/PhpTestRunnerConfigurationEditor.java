/*
 * Builds the test part of a run configuration form and moves values between it and
 * PhpTestRunnerSettings. The constructor makes one browse field per scope. init then lays out
 * label and component rows from the offered scopes and keeps the method completion provider.
 * resetEditorFrom fills the controls from the settings and applyEditorTo writes them back, field
 * for field, so the two must be changed together.
 */
package com.jetbrains.php.testFramework.run;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.util.TextFieldCompletionProvider;
import com.jetbrains.php.testFramework.PhpTestFrameworkType;

import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The test part of a test framework's run configuration form: the scope to run with the path,
 * method or type it needs, the alternative configuration file and the extra runner options.
 */
public class PhpTestRunnerConfigurationEditor {
  /**
   * Zero rows and two columns: any number of rows, each filled by two add calls in turn. The order
   * of adds fixes every position, so a single unpaired add would shift all later rows.
   */
  private final JPanel myMainPanel = new JPanel(new GridLayout(0, 2));
  private final JComboBox<PhpTestRunnerSettings.Scope> myScopeComboBox = new JComboBox<>();
  private final JComboBox<String> myTypeComboBox = new JComboBox<>();
  /**
   * Filled for every scope in the constructor, so getByScope returns a field even for a scope the
   * form does not offer.
   */
  private final Map<PhpTestRunnerSettings.Scope, TextFieldWithBrowseButton> myFields = new EnumMap<>(PhpTestRunnerSettings.Scope.class);
  private final JCheckBox myUseConfigurationFileCheckBox = new JCheckBox("Use alternative configuration file");
  private final JTextField myTestRunnerOptionsField = new JTextField();
  private final JLabel myRunnerOptionsDocumentation = new JLabel();
  /**
   * Null until init stores the provider given to it.
   */
  private @Nullable TextFieldCompletionProvider myMethodCompletionProvider;

  public PhpTestRunnerConfigurationEditor() {
    for (PhpTestRunnerSettings.Scope scope : PhpTestRunnerSettings.Scope.values()) {
      myFields.put(scope, new TextFieldWithBrowseButton());
    }
  }

  /**
   * Scopes with a label in the map are offered under that label; an empty map offers every scope
   * under its own name. The method completion is kept for the method field.
   */
  public void init(@NotNull Project project,
                   @NotNull Map<PhpTestRunnerSettings.Scope, @Nls String> scopes,
                   @Nullable TextFieldCompletionProvider methodCompletionProvider,
                   @NotNull PhpTestFrameworkType frameworkType,
                   @NotNull Supplier<String> interpreterName) {
    myMethodCompletionProvider = methodCompletionProvider;
    // An empty map offers every scope in enum order; otherwise the map's key order decides the
    // order of the combo box and the rows.
    List<PhpTestRunnerSettings.Scope> offered =
      scopes.isEmpty() ? Arrays.asList(PhpTestRunnerSettings.Scope.values()) : new ArrayList<>(scopes.keySet());
    myScopeComboBox.setModel(new DefaultComboBoxModel<>(offered.toArray(new PhpTestRunnerSettings.Scope[0])));
    addRow("Test scope:", myScopeComboBox);
    addRow("Type:", myTypeComboBox);
    for (PhpTestRunnerSettings.Scope scope : offered) {
      // Type is served by the combo box above and ConfigurationFile by its checkbox row, so
      // neither gets a labelled field here. With an empty map, the File scope gets the row "File:"
      // from its enum name.
      if (scope != PhpTestRunnerSettings.Scope.Type && scope != PhpTestRunnerSettings.Scope.ConfigurationFile) {
        addRow(scopes.getOrDefault(scope, scope.name()) + ":", myFields.get(scope));
      }
    }
    // The checkbox takes the label column, so the configuration file field sits beside it; this
    // row is added even when ConfigurationFile is not offered.
    myMainPanel.add(myUseConfigurationFileCheckBox);
    myMainPanel.add(myFields.get(PhpTestRunnerSettings.Scope.ConfigurationFile));
    addRow("Test runner options:", myTestRunnerOptionsField);
    // An empty left cell puts the documentation text in the right column, under the options field.
    myMainPanel.add(new JLabel());
    myMainPanel.add(myRunnerOptionsDocumentation);
  }

  private void addRow(@NotNull String label, @NotNull JComponent component) {
    myMainPanel.add(new JLabel(label));
    myMainPanel.add(component);
  }

  public void setSupportedTypes(@NotNull List<@Nls String> types) {
    myTypeComboBox.setModel(new DefaultComboBoxModel<>(types.toArray(new String[0])));
  }

  /**
   * Where the runner's command-line options are described.
   */
  public void setRunnerOptionsDocumentation(@NotNull String documentation) {
    myRunnerOptionsDocumentation.setText(documentation);
  }

  public @NotNull TextFieldWithBrowseButton getByScope(@NotNull PhpTestRunnerSettings.Scope scope) {
    return myFields.get(scope);
  }

  public @Nullable TextFieldCompletionProvider getMethodCompletionProvider() {
    return myMethodCompletionProvider;
  }

  public void resetEditorFrom(@NotNull PhpTestRunnerSettings settings) {
    // Every field is filled whatever scope is selected, so values for other scopes survive
    // switching the scope in the form.
    myScopeComboBox.setSelectedItem(settings.getScope());
    myTypeComboBox.setSelectedItem(settings.getSelectedType());
    getByScope(PhpTestRunnerSettings.Scope.Directory).setText(settings.getDirectoryPath());
    getByScope(PhpTestRunnerSettings.Scope.File).setText(settings.getFilePath());
    getByScope(PhpTestRunnerSettings.Scope.Method).setText(settings.getMethodName());
    myUseConfigurationFileCheckBox.setSelected(settings.isUseAlternativeConfigurationFile());
    getByScope(PhpTestRunnerSettings.Scope.ConfigurationFile).setText(settings.getConfigurationFilePath());
    myTestRunnerOptionsField.setText(settings.getTestRunnerOptions());
  }

  public void applyEditorTo(@NotNull PhpTestRunnerSettings settings) {
    PhpTestRunnerSettings.Scope scope = (PhpTestRunnerSettings.Scope)myScopeComboBox.getSelectedItem();
    // No selected scope, as with an empty model, keeps the scope already in the settings.
    if (scope != null) {
      settings.setScope(scope);
    }
    // May be null when no types were set or none is selected.
    settings.setSelectedType((String)myTypeComboBox.getSelectedItem());
    settings.setDirectoryPath(getByScope(PhpTestRunnerSettings.Scope.Directory).getText());
    settings.setFilePath(getByScope(PhpTestRunnerSettings.Scope.File).getText());
    settings.setMethodName(getByScope(PhpTestRunnerSettings.Scope.Method).getText());
    settings.setUseAlternativeConfigurationFile(myUseConfigurationFileCheckBox.isSelected());
    // Saved whether or not the checkbox is ticked; the stored flag decides whether it is used.
    settings.setConfigurationFilePath(getByScope(PhpTestRunnerSettings.Scope.ConfigurationFile).getText());
    settings.setTestRunnerOptions(myTestRunnerOptionsField.getText());
  }

  public JComponent getRootComponent() {
    return myMainPanel;
  }
}
