/*
 * Defines the Behat run configuration on top of the shared PHP test run configuration, supplying
 * Behat's framework name, scenario validator, command handler, version detector and settings fix.
 * Its editor relabels the method scope as a scenario and lets the user pick one from the chosen
 * feature file. getWorkingDirectory derives the run directory from whichever scope is selected.
 * createRerunAction plugs in the Behat-specific re-run of failed tests.
 */
package com.jetbrains.php.behat.run;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.testframework.actions.AbstractRerunFailedTestsAction;
import com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleProperties;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiFile;
import com.intellij.util.PathUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.behat.BehatConfigurable;
import com.jetbrains.php.behat.BehatUtil;
import com.jetbrains.php.behat.actions.BehatRerunFailedTestsAction;
import com.jetbrains.php.behat.version.BehatVersionDetector;
import com.jetbrains.php.run.PhpRunUtil;
import com.jetbrains.php.testFramework.PhpTestFrameworkConfiguration;
import com.jetbrains.php.testFramework.run.PhpDefaultTestRunnerSettingsValidator;
import com.jetbrains.php.testFramework.run.PhpTestRunConfiguration;
import com.jetbrains.php.testFramework.run.PhpTestRunConfigurationEditor;
import com.jetbrains.php.testFramework.run.PhpTestRunConfigurationSettings;
import com.jetbrains.php.testFramework.run.PhpTestRunnerSettings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.EnumMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.cucumber.psi.GherkinFileType;
import org.jetbrains.plugins.cucumber.psi.GherkinStepsHolder;

public class BehatRunConfiguration extends PhpTestRunConfiguration {

  public static final String BEHAT = "Behat";
  /**
   * Accepts Gherkin files only; a scenario name passes when BehatUtil finds a scenario with that
   * name in the file.
   */
  private static final PhpDefaultTestRunnerSettingsValidator VALIDATOR =
    new PhpDefaultTestRunnerSettingsValidator(Collections.singletonList(GherkinFileType.INSTANCE),
                                              (file, name) -> BehatUtil.findScenarioByName(file.getProject(), file, name) != null, false, false);

  protected BehatRunConfiguration(Project project, ConfigurationFactory factory, String name) {
    super(project, factory, name, BEHAT, VALIDATOR, BehatRunConfigurationHandler.getInstance(), 
          BehatVersionDetector.getInstance(), BehatConfigurable.createFix(project));
  }

  @NotNull
  @Override
  public SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
    // The map overrides only the Method scope label; the '&' marks the mnemonic letter, so the
    // label reads "Scenario" with 'e' as its mnemonic.
    EnumMap<PhpTestRunnerSettings.Scope, String> names = ContainerUtil.newEnumMap(PhpTestRunnerSettings.Scope.class);
    names.put(PhpTestRunnerSettings.Scope.Method, "Sc&enario");
    final PhpTestRunConfigurationEditor editor = getConfigurationEditor(names);
    editor.setRunnerOptionsDocumentation("http://docs.behat.org/en/v2.5/guides/6.cli.html");
    final TextFieldWithBrowseButton methodTextField = editor.getByScope(PhpTestRunnerSettings.Scope.Method);
    // The button reads the file field at click time, so the list reflects the feature file
    // currently typed; a missing file or no scenarios leaves the scenario field unchanged.
    methodTextField.getButton().addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        final TextFieldWithBrowseButton fileTextField = editor.getByScope(PhpTestRunnerSettings.Scope.File);
        final String srcFilePath = fileTextField.getText();
        final PsiFile file = PhpRunUtil.findPsiFile(getProject(), srcFilePath, true);
        if (file == null) {
          return;
        }
        final GherkinStepsHolder[] scenarios = BehatUtil.findAllScenarios(getProject(), file);
        if (scenarios == null) {
          return;
        }
        final String initialText = methodTextField.getText();
        // The dialog gets the current field text as its initial text and an always-true condition,
        // so no scenario is filtered out.
        final BehatScenarioChooserDialog chooserDialog =
          new BehatScenarioChooserDialog(scenarios, Conditions.alwaysTrue(), editor.getComponent(), initialText);
        if (chooserDialog.showAndGet()) {
          GherkinStepsHolder scenario = (GherkinStepsHolder)chooserDialog.getSelectedElement();
          // The field is overwritten only when the dialog is confirmed, using the name BehatUtil
          // derives for the chosen scenario.
          methodTextField.setText(BehatUtil.getScenarioName(scenario));
        }
      }
    });
    // The browse button is made visible explicitly so the chooser can be reached.
    methodTextField.getButton().setVisible(true);
    return editor;
  }

  @NotNull
  @Override
  protected PhpTestRunConfigurationSettings createSettings() {
    // Supplies the Behat-specific settings object the base class works with.
    return new BehatRunConfigurationSettings();
  }

  @Nullable
  @Override
  protected String getWorkingDirectory(@NotNull Project project,
                                       @NotNull PhpTestRunConfigurationSettings settings,
                                       @Nullable PhpTestFrameworkConfiguration frameworkConfiguration) {
    PhpTestRunnerSettings testRunnerSettings = settings.getRunnerSettings();
    PhpTestRunnerSettings.Scope scope = testRunnerSettings.getScope();
    // Each branch returns a directory only when its path is non-blank; otherwise it breaks out to
    // the final null.
    switch (scope) {
      case Method:
      // Method and File both use the file path, and the working directory is two levels up:
      // "/p/features/a.feature" gives "/p", while for the relative "features/a.feature" the
      // grandparent is empty, so "features" is returned.
      case File: {
        String filePath = testRunnerSettings.getFilePath();
        if (!StringUtil.isEmptyOrSpaces(filePath)) {
          String featuresDir = PathUtil.getParentPath(filePath);
          String workingDir = PathUtil.getParentPath(featuresDir);
          return StringUtil.isEmptyOrSpaces(workingDir) ? featuresDir : workingDir;
        }
        break;
      }
      case Directory: {
        String directoryPath = testRunnerSettings.getDirectoryPath();
        if (!StringUtil.isEmptyOrSpaces(directoryPath)) {
          // A directory scope runs from the directory's parent, e.g. "/p/features" gives "/p".
          return PathUtil.getParentPath(directoryPath);
        }
        break;
      }
      case ConfigurationFile: {
        String configurationFilePath = getConfigurationFile(testRunnerSettings, frameworkConfiguration);
        if (!StringUtil.isEmptyOrSpaces(configurationFilePath)) {
          String dir = PathUtil.getParentPath(configurationFilePath);
          String dirName = PathUtil.getFileName(dir);
          // A configuration file inside a folder named config runs from that folder's parent:
          // "/p/config/behat.yml" gives "/p", and "/p/behat.yml" also gives "/p" through the else
          // branch.
          if (StringUtil.equals(dirName, "config")) {
            String parentDir = PathUtil.getParentPath(dir);
            return StringUtil.isEmptyOrSpaces(parentDir) ? dir : parentDir;
          }
          else {
            return dir;
          }
        }
        break;
      }
    }
    // Also reached for any scope the switch doesn't handle.
    return null;
  }

  @Nullable
  @Override
  protected AbstractRerunFailedTestsAction createRerunAction(@NotNull ConsoleView consoleView,
                                                             @NotNull SMTRunnerConsoleProperties properties) {
    // Re-runs from this configuration's console go through the Behat action, which builds a
    // --rerun command.
    return new BehatRerunFailedTestsAction(consoleView, properties);
  }
}
