/*
 * Run configuration for Behat, built on the shared PHP test run configuration. It plugs in
 * Behat-specific pieces: a validator that accepts Gherkin files and checks scenario names with
 * BehatUtil.findScenarioByName, an editor that labels the method scope as a scenario, completion
 * of scenario names from the chosen feature file, Behat settings, and a rerun-failed action.
 * getWorkingDirectory derives the directory Behat runs from, using the path of the selected scope
 * and falling back to the project base path.
 */
package com.jetbrains.php.behat.run;

import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.testframework.actions.AbstractRerunFailedTestsAction;
import com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleProperties;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiFile;
import com.intellij.util.PathUtil;
import com.intellij.util.TextFieldCompletionProvider;
import com.jetbrains.php.behat.BehatFrameworkType;
import com.jetbrains.php.behat.BehatUtil;
import com.jetbrains.php.behat.actions.BehatRerunFailedTestsAction;
import com.jetbrains.php.behat.version.BehatVersionDetector;
import com.jetbrains.php.run.PhpRunUtil;
import com.jetbrains.php.testFramework.PhpTestFrameworkConfiguration;
import com.jetbrains.php.testFramework.run.PhpDefaultTestRunnerSettingsValidator;
import com.jetbrains.php.testFramework.run.PhpTestRunConfiguration;
import com.jetbrains.php.testFramework.run.PhpTestRunConfigurationEditor;
import com.jetbrains.php.testFramework.run.PhpTestRunConfigurationSettings;
import com.jetbrains.php.testFramework.run.PhpTestRunnerConfigurationEditor;
import com.jetbrains.php.testFramework.run.PhpTestRunnerSettings;

import icons.BehatIcons;

import java.util.Collections;
import java.util.EnumMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.cucumber.psi.GherkinFileType;
import org.jetbrains.plugins.cucumber.psi.GherkinStepsHolder;

public class BehatRunConfiguration extends PhpTestRunConfiguration {
  /**
   * The validator accepts only Gherkin files. A scenario name is valid when findScenarioByName
   * resolves it in the chosen file, so line-based labels for untitled scenarios also pass.
   */
  private static final PhpDefaultTestRunnerSettingsValidator VALIDATOR = new PhpDefaultTestRunnerSettingsValidator(Collections.singletonList(GherkinFileType.INSTANCE),
                                                                                                                  (file, longPresentableName) -> BehatUtil.findScenarioByName(file, longPresentableName) != null,
                                                                                                                  false, false);

  protected BehatRunConfiguration(final Project project, final ConfigurationFactory factory, String name) {
    super(project, factory, name, BehatFrameworkType.getInstance(), VALIDATOR, BehatRunConfigurationHandler.getInstance(),
          BehatVersionDetector.getInstance());
  }

  @Override
  @NotNull
  public SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
    // Only the Method scope label is overridden, and the ampersand marks the mnemonic letter. The
    // other scopes keep the labels the base editor gives them.
    final EnumMap<PhpTestRunnerSettings.Scope, String> names = new EnumMap<>(PhpTestRunnerSettings.Scope.class);
    names.put(PhpTestRunnerSettings.Scope.Method, "Sc&enario");
    PhpTestRunConfigurationEditor editor = getConfigurationEditor(names);
    editor.setRunnerOptionsDocumentation("http://docs.behat.org/en/v2.5/guides/6.cli.html");
    return editor;
  }

  @NotNull
  @Override
  protected TextFieldCompletionProvider createMethodFieldCompletionProvider(@NotNull final PhpTestRunnerConfigurationEditor editor) {
    return new TextFieldCompletionProvider() {
      @Override
      protected void addCompletionVariants(@NotNull String text,
                                           int offset,
                                           @NotNull String prefix,
                                           @NotNull CompletionResultSet result) {
        // The File field's current text is read on each completion request. Suggestions therefore
        // follow the file typed in the editor right now, not the saved settings.
        final String filePath = editor.getByScope(PhpTestRunnerSettings.Scope.File).getText();
        final PsiFile file = PhpRunUtil.findPsiFile(getProject(), filePath, true);

        if (file != null) {
          final GherkinStepsHolder[] scenarios = BehatUtil.findAllScenarios(file);

          if (scenarios != null) {
            for (GherkinStepsHolder scenario : scenarios) {
              // Names come from getScenarioName, so the offered variants are exactly the strings
              // the validator accepts.
              result.addElement(LookupElementBuilder.create(BehatUtil.getScenarioName(scenario)).withIcon(BehatIcons.Behat));
            }
          }
        }
      }
    };
  }

  @NotNull
  @Override
  protected PhpTestRunConfigurationSettings createSettings() {
    return new BehatRunConfigurationSettings();
  }

  @Nullable
  @Override
  protected String getWorkingDirectory(@NotNull Project project,
                                       @NotNull PhpTestRunConfigurationSettings settings,
                                       @Nullable PhpTestFrameworkConfiguration frameworkConfiguration) {
    PhpTestRunnerSettings runnerSettings = settings.getRunnerSettings();
    PhpTestRunnerSettings.Scope scope = runnerSettings.getScope();

    switch (scope) {
      case Directory:
        // Directory scope runs from the parent of the chosen directory, for example /p/features
        // gives /p.
        String directoryPath = runnerSettings.getDirectoryPath();

        if (!StringUtil.isEmptyOrSpaces(directoryPath)) {
          return PathUtil.getParentPath(directoryPath);
        }

        break;
      case File:
      case Method:
        // File and Method scopes go two levels up from the file. Example:
        // /p/features/login.feature gives featuresDir /p/features and then /p. When that
        // grandparent comes out empty, the feature file's own directory is used.
        String filePath = runnerSettings.getFilePath();

        if (!StringUtil.isEmptyOrSpaces(filePath)) {
          String featuresDir = PathUtil.getParentPath(filePath);
          String workingDir = PathUtil.getParentPath(featuresDir);
          return StringUtil.isEmptyOrSpaces(workingDir) ? featuresDir : workingDir;
        }

        break;
      case ConfigurationFile:
        // A configuration file inside a directory named "config" moves the working directory one
        // level higher, so /p/config/behat.yml gives /p. Any other location, such as /p/behat.yml,
        // uses the file's own directory, also /p.
        String configurationFilePath = getConfigurationFile(runnerSettings, frameworkConfiguration);

        if (!StringUtil.isEmptyOrSpaces(configurationFilePath)) {
          String configDirPath = PathUtil.getParentPath(configurationFilePath);
          String configDirName = PathUtil.getFileName(configDirPath);

          if (StringUtil.equals(configDirName, "config")) {
            String workingDir = PathUtil.getParentPath(configDirPath);

            if (!StringUtil.isEmptyOrSpaces(workingDir)) {
              return workingDir;
            }
          }

          return configDirPath;
        }

        break;
    }

    // This is reached when the scope's path is blank or a config-directory parent is empty, and
    // also for scopes not handled above. The project base path may itself be null.
    return project.getBasePath();
  }

  @Nullable
  @Override
  protected AbstractRerunFailedTestsAction createRerunAction(@NotNull ConsoleView consoleView, @NotNull SMTRunnerConsoleProperties properties) {
    // Failed-test reruns use the Behat-specific action instead of the base class default.
    return new BehatRerunFailedTestsAction(consoleView, properties);
  }
}
