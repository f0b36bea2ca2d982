/*
 * Reruns only the PHPUnit tests that failed in the last run. The action walks the failed leaves of
 * the test tree and turns each into a name string such as class::method, or a regex fragment for
 * data-provider rows, then passes the list to a rerun profile. The profile copies the original
 * configuration's settings and switches the scope to Pattern, with one regex over all the names.
 * Before it builds the run state, it checks the file, directory or configuration file of the
 * original scope; if one is missing it shows an error in the run tool window and starts nothing.
 */
package com.jetbrains.php.phpunit.actions;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.Location;
import com.intellij.execution.configurations.RunConfigurationBase;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.testframework.AbstractTestProxy;
import com.intellij.execution.testframework.actions.AbstractRerunFailedTestsAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComponentContainer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.SmartList;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.phpunit.PhpUnitConsoleProperties;
import com.jetbrains.php.phpunit.PhpUnitLocalRunConfiguration;
import com.jetbrains.php.phpunit.PhpUnitSettings;
import com.jetbrains.php.phpunit.PhpUnitSettingsManager;
import com.jetbrains.php.phpunit.PhpUnitTestRunnerSettings;
import com.jetbrains.php.phpunit.PhpUnitUtil;
import com.jetbrains.php.run.PhpRunConfiguration;
import com.jetbrains.php.run.PhpRunConfigurationHolder;
import com.jetbrains.php.run.PhpRunUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUnitRerunFailedTestsAction extends AbstractRerunFailedTestsAction {
  private static final Logger LOG = Logger.getInstance(PhpUnitRerunFailedTestsAction.class.getName());
  /**
   * A failed leaf with this exact name is also added to the list on its own, so the pattern
   * matches the warning entry as well as the test around it.
   */
  private static final String FAKE_TEST_NAME = "Warning";

  public PhpUnitRerunFailedTestsAction(@NotNull ComponentContainer componentContainer, PhpUnitConsoleProperties consoleProperties) {
    super(componentContainer);
    // The properties passed here are what getRunProfile and getFailedTestNames later read through
    // myConsoleProperties.
    init(consoleProperties);
  }

  @Nullable
  @Override
  protected MyRunProfile getRunProfile(@NotNull ExecutionEnvironment environment) {
    // Only PHPUnit local configurations can be rerun; for any other type, null is returned after
    // logging the actual class.
    RunProfile configuration = myConsoleProperties.getConfiguration();
    if (!(configuration instanceof PhpUnitLocalRunConfiguration)) {
      LOG.warn("Expected PHPUnit run-configuration type, got: " + configuration.getClass());
      return null;
    }

    PhpUnitLocalRunConfiguration phpRunConfiguration = (PhpUnitLocalRunConfiguration) configuration;
    List<String> failedTestNames = getFailedTestNames(phpRunConfiguration.getProject());
    return new PhpUnitRerunProfile(phpRunConfiguration, failedTestNames);
  }

  /**
   * Only leaf proxies that have a parent produce names; suite nodes in the failed list are
   * skipped. A "Warning" leaf adds two entries: the bare name and its full name.
   */
  private List<String> getFailedTestNames(@NotNull Project project) {
    final List<AbstractTestProxy> failedTests = getFailedTests(project);

    List<String> names = new ArrayList<>();
    for (AbstractTestProxy testProxy : failedTests) {
      if (testProxy.isLeaf() && testProxy.getParent() != null) {
        AbstractTestProxy parent = testProxy.getParent();

        String testName = testProxy.getName();
        boolean isFakeWarningTest = StringUtil.equals(testName, FAKE_TEST_NAME);
        if (isFakeWarningTest) {
          names.add(FAKE_TEST_NAME);
        }

        String fullTestName;
        Location parentLocation = parent.getLocation(project, myConsoleProperties.getScope());
        // A parent that resolves to a PHP Method means the leaf is one data-provider row. With
        // grandparent "FooTest" and leaf "testBar", the name is "FooTest::testBar". If the leaf is
        // a warning under method "testBar", the name is "FooTest::testBar(.*)?", which covers
        // every row.
        if (parentLocation != null && parentLocation.getPsiElement() instanceof Method) {
          // Test method with dataProvided
          AbstractTestProxy grandParent = parent.getParent();
          fullTestName = grandParent.getName() + "::" + (isFakeWarningTest ? parent.getName() + "(.*)?" : testName);
        }
        else if (parent.getChildren().size() == 1 && isFakeWarningTest) {
          // dataProvider locator
          fullTestName = parent.getName() + "(.*)?";
        }
        else {
          // Simple test method
          fullTestName = parent.getName() + "::" + testName;
        }
        // Namespaced classes contain backslashes, e.g. App\FooTest; doubling them keeps them
        // literal in the regex built in getSettings.
        fullTestName = StringUtil.escapeBackSlashes(fullTestName);
        names.add(fullTestName);
      }
    }
    return names;
  }

  /**
   * Holds the failed-test names collected by the action and exposes the configuration's settings
   * rewritten to select just those tests.
   */
  public static class PhpUnitRerunProfile extends AbstractRerunFailedTestsAction.MyRunProfile implements PhpRunConfigurationHolder<PhpUnitLocalRunConfiguration.Settings> {
    private List<String> myFailedTests;

    public PhpUnitRerunProfile(RunConfigurationBase configuration, @NotNull List<String> failedTests) {
      super(configuration);
      myFailedTests = failedTests;
    }

    @NotNull
    @Override
    public Module[] getModules() {
      // Reports no modules for this rerun profile.
      return new Module[0];
    }

    @Nullable
    @Override
    public RunProfileState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment environment) throws ExecutionException {
      final PhpUnitLocalRunConfiguration runConfiguration = (PhpUnitLocalRunConfiguration) getPeer();
      // The interpreter comes from the project configuration rather than from the run
      // configuration. The command is built from getSettings(), so it carries the failed-test
      // pattern, not the original scope.
      final String interpreterName = PhpProjectConfigurationFacade.getInstance(getProject()).getProjectConfiguration().getInterpreterName();
      final Map<String, String> envParameters = Collections.emptyMap();
      final List<String> arguments = new SmartList<>();
      final PhpCommandSettings command = runConfiguration.createCommand(getSettings(), interpreterName, envParameters, arguments, false);

      // validate reads the configuration's own settings, not the rewritten copy, because the copy
      // has had its file or directory path cleared.
      String error = validate(runConfiguration, interpreterName, command.isRemote());
      if (StringUtil.isNotEmpty(error)) {
        String title = PhpBundle.message("phpunit.can.not.rerun.failed.tests.title");
        PhpUnitUtil.showRunToolWindowError(getProject(), title, error, null);
        // Returning null after showing the error means no process is started.
        return null;
      }
      return runConfiguration.getState(environment, command);
    }

    /**
     * Returns null when the original scope's target can be found, otherwise a message naming the
     * missing item. Directory scope needs the directory and XML scope needs a configuration file;
     * every other scope needs the file path.
     */
    private String validate(@NotNull PhpUnitLocalRunConfiguration runConfiguration, String interpreterName, boolean isRemote) {
      final PhpUnitLocalRunConfiguration.Settings oldSettings = runConfiguration.getSettings();
      final PhpUnitTestRunnerSettings testRunnerSettings = oldSettings.getTestRunnerSettings();
      final PhpUnitTestRunnerSettings.Scope scope = testRunnerSettings.getScope();
      final Project project = getProject();
      if (scope == PhpUnitTestRunnerSettings.Scope.Directory) {
        VirtualFile directory = PhpRunUtil.findDirectory(testRunnerSettings.getDirectoryPath());
        if (directory == null) {
          return PhpBundle.message("validation.value.is.not.specified.or.invalid", "Directory");
        }
      }
      else if (scope == PhpUnitTestRunnerSettings.Scope.XML) {
        if (testRunnerSettings.isUseAlternativeConfigurationFile()) {
          VirtualFile file = PhpRunUtil.findFile(testRunnerSettings.getConfigurationFilePath());
          if (file == null) {
            return PhpBundle.message("validation.value.is.not.specified.or.invalid", "Configuration file");
          }
        }
        else {
          // Picks the PHPUnit settings entry: remote with interpreter "php81" gives "Interpreter:
          // php81", remote with an empty name gives null, and local gives "Local".
          String settingsName = isRemote ? StringUtil.isEmpty(interpreterName) ? null : "Interpreter: " + interpreterName : "Local";
          PhpUnitSettings phpUnitSettings = PhpUnitSettingsManager.getInstance(project).getSettingsByName(settingsName);
          // Without an alternative file, the XML scope is valid only if the matching settings
          // exist and are set to use a configuration file.
          if (phpUnitSettings == null || !phpUnitSettings.isUseConfigurationFile()) {
            return PhpBundle.message("validation.value.is.not.specified.or.invalid", "Configuration file");
          }
        }
      }
      else {
        VirtualFile file = PhpRunUtil.findFile(testRunnerSettings.getFilePath());
        if (file == null) {
          return PhpBundle.message("validation.value.is.not.specified.or.invalid", "File");
        }
      }
      return null;
    }

    @NotNull
    @Override
    public PhpRunConfiguration<PhpUnitLocalRunConfiguration.Settings> getRunConfiguration() {
      // The peer is cast unchecked to the generic run-configuration type this holder exposes.
      return (PhpRunConfiguration<PhpUnitLocalRunConfiguration.Settings>) getPeer();
    }

    @NotNull
    @Override
    public PhpUnitLocalRunConfiguration.Settings getSettings() {
      PhpUnitLocalRunConfiguration runConfiguration = (PhpUnitLocalRunConfiguration) getPeer();
      // All edits below go to the clone() result, not to the object the configuration's
      // getSettings returns.
      PhpUnitLocalRunConfiguration.Settings settings = runConfiguration.getSettings().clone();

      // Change original test scope to "re-run failed tests"
      PhpUnitTestRunnerSettings runnerSettings = settings.getTestRunnerSettings();
      PhpUnitTestRunnerSettings.Scope scope = runnerSettings.getScope();
      // The path the original scope used is kept and the other is cleared. XML scope clears both,
      // Directory keeps only the directory, and any other scope keeps only the file.
      if (scope == PhpUnitTestRunnerSettings.Scope.XML) {
        runnerSettings.setFilePath(null);
        runnerSettings.setDirectoryPath(null);
      }
      else if (scope == PhpUnitTestRunnerSettings.Scope.Directory) {
        runnerSettings.setFilePath(null);
      }
      else {
        runnerSettings.setDirectoryPath(null);
      }

      runnerSettings.setScope(PhpUnitTestRunnerSettings.Scope.Pattern);

      // Regexp pattern matching all failed test names
      final String testNames = myFailedTests.size() == 1 ? myFailedTests.get(0) : "(" + StringUtil.join(myFailedTests, "|") + ")";
      // The pattern is anchored only at the end, so "/(A::t1|B::t2)$/" matches any test name that
      // ends with one of the entries.
      runnerSettings.setMethodName("/" + testNames + "$/");
      return settings;
    }
  }
}
