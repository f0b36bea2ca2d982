/*
 * A settings editor for PHP test run configurations, made of a test runner section above a
 * command-line and interpreter section. resetEditorFrom and applyEditorTo split the
 * configuration's settings, passing the runner settings to the first section and the command-line
 * settings to the second. The runner section is given the command-line section's interpreter name,
 * so it can read the currently chosen interpreter. Changing the interpreter combo box marks the
 * editor state as changed.
 */
package com.jetbrains.php.testFramework.run;

import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.Function;
import com.intellij.util.TextFieldCompletionProvider;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.run.PhpCommandLineConfigurationEditor;
import com.jetbrains.php.testFramework.PhpTestFrameworkType;

import java.awt.Insets;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpTestRunConfigurationEditor extends SettingsEditor<PhpTestRunConfiguration> {

  private final JPanel myMainPanel;
  private final PhpCommandLineConfigurationEditor myCommandLineConfigurationEditor;
  private final PhpTestRunnerConfigurationEditor myTestRunnerConfigurationEditor;
  private final Project myProject;

  public PhpTestRunConfigurationEditor(@NotNull Project project,
                                       @NotNull PhpTestFrameworkType frameworkType,
                                       @NotNull Map<PhpTestRunnerSettings.Scope, @Nls String> scopes,
                                       @NotNull Function<? super PhpTestRunnerConfigurationEditor, ? extends TextFieldCompletionProvider> methodCompletionProviderCreator) {
    myProject = project;
    myMainPanel = new JPanel();

    // Three rows, one column: row 0 holds the runner section, row 1 the command-line section, and
    // row 2 a spacer that takes the extra height and keeps both sections at the top.
    myMainPanel.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1));
    Spacer spacer1 = new Spacer();
    myMainPanel.add(spacer1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1,
                                                 GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));

    myTestRunnerConfigurationEditor = new PhpTestRunnerConfigurationEditor();
    myMainPanel.add(myTestRunnerConfigurationEditor.getRootComponent(),
                    new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, 3,
                                        GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0,
                                        false));
    // Created before the runner section is initialised, because that initialisation needs this
    // editor's interpreter name.
    myCommandLineConfigurationEditor = new PhpCommandLineConfigurationEditor();
    myMainPanel.add(myCommandLineConfigurationEditor.getRootComponent(),
                    new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, 3,
                                        GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0,
                                        false));

    // The completion provider is built from the runner editor itself, so the creator function sees
    // a constructed but not yet initialised editor.
    myTestRunnerConfigurationEditor.init(project, scopes,
                                         methodCompletionProviderCreator.fun(myTestRunnerConfigurationEditor),
                                         frameworkType, myCommandLineConfigurationEditor.getInterpreterName());
    myCommandLineConfigurationEditor.init(project, true);
    // Fires a state change on each item event so the run configuration framework notices a new
    // interpreter choice.
    myCommandLineConfigurationEditor.getPhpInterpreterComboBox().getComboBox().addItemListener(e -> fireEditorStateChanged());
  }

  public JComponent getRootComponent() {
    return myMainPanel;
  }

  public void setSupportedTypes(@NotNull List<@Nls String> types) {
    myTestRunnerConfigurationEditor.setSupportedTypes(types);
  }

  public void setRunnerOptionsDocumentation(@NotNull String documentation) {
    myTestRunnerConfigurationEditor.setRunnerOptionsDocumentation(documentation);
  }

  public @NotNull TextFieldWithBrowseButton getByScope(@NotNull PhpTestRunnerSettings.Scope scope) {
    return myTestRunnerConfigurationEditor.getByScope(scope);
  }

  @Override
  protected void resetEditorFrom(@NotNull PhpTestRunConfiguration runConfiguration) {
    PhpTestRunConfigurationSettings settings = runConfiguration.getSettings();
    myTestRunnerConfigurationEditor.resetEditorFrom(settings.getRunnerSettings());
    myCommandLineConfigurationEditor.resetEditorFrom(settings.getCommandLineSettings());
  }

  @Override
  protected void applyEditorTo(@NotNull PhpTestRunConfiguration runConfiguration) throws ConfigurationException {
    PhpTestRunConfigurationSettings settings = runConfiguration.getSettings();
    myTestRunnerConfigurationEditor.applyEditorTo(settings.getRunnerSettings());
    myCommandLineConfigurationEditor.applyEditorTo(settings.getCommandLineSettings());
  }

  @NotNull
  @Override
  protected JComponent createEditor() {
    //noinspection ConstantConditions
    return myMainPanel;
  }

  public PhpInterpreter getInterpreter() {
    // Looks the interpreter up by the name currently selected in the command-line section, so it
    // follows unsaved edits rather than the applied settings.
    return PhpInterpretersManagerImpl.getInstance(myProject).findInterpreter(myCommandLineConfigurationEditor.getInterpreterName().get());
  }
}
