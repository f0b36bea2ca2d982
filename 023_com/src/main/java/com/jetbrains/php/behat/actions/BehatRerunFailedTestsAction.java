/*
 * Builds the re-run of failed Behat tests: getRunProfile wraps the console's BehatRunConfiguration
 * in a run profile. That profile's getState resolves the project's PHP interpreter and its Behat
 * settings, then builds the Behat command with a --rerun option. For Behat versions that sort
 * below "3", writeFailedTestsToFile first writes the failed scenarios' feature paths to a
 * temporary file through the interpreter's file transfer, and a process listener deletes that file
 * when the run ends. If the file can't be created, showWarning raises a notification and logs the
 * error, and the state is null.
 */
package com.jetbrains.php.behat.actions;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessListener;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.testframework.AbstractTestProxy;
import com.intellij.execution.testframework.actions.AbstractRerunFailedTestsAction;
import com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleProperties;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComponentContainer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.codeStyle.NameUtil;
import com.intellij.util.LineSeparator;
import com.intellij.util.PathUtil;
import com.intellij.util.SmartList;
import com.jetbrains.php.behat.BehatBundle;
import com.jetbrains.php.behat.BehatSettingsManager;
import com.jetbrains.php.behat.BehatUtil;
import com.jetbrains.php.behat.run.BehatRunConfiguration;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpSdkFileTransfer;
import com.jetbrains.php.testFramework.PhpTestFrameworkConfiguration;
import com.jetbrains.php.testFramework.PhpTestFrameworkVersionCache;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BehatRerunFailedTestsAction extends AbstractRerunFailedTestsAction {
  private static final Logger LOG = Logger.getInstance("com.jetbrains.php.behat.actions.BehatRerunFailedTestsAction");
  /**
   * Passed as the timeout to both the temporary file creation and its deletion.
   */
  private static final int TIMEOUT = 5000;
  private static final String RERUN = "--rerun";
  /**
   * Passed to createFile as the location argument for the rerun file.
   */
  private static final String TEMP_DIRECTORY = "behat_rerun_temp.tmp";

  public BehatRerunFailedTestsAction(@NotNull ComponentContainer componentContainer,
                                     SMTRunnerConsoleProperties consoleProperties) {
    super(componentContainer);
    // Hands the console properties to the base action; getRunProfile later reads the run
    // configuration from them.
    init(consoleProperties);
  }

  @Nullable
  @Override
  protected MyRunProfile getRunProfile(@NotNull ExecutionEnvironment environment) {
    final RunProfile profile = myConsoleProperties.getConfiguration();

    // Only Behat configurations can be re-run here; any other profile type is logged and yields no
    // profile, so nothing runs.
    if (!(profile instanceof BehatRunConfiguration)) {
      LOG.warn(BehatBundle.message("php.behat.run.configuration.rerun.incorrect.configuration", profile.getClass()));
      return null;
    }

    final BehatRunConfiguration runConfiguration = (BehatRunConfiguration)profile;

    return new MyRunProfile(runConfiguration) {
      @Override
      @NotNull
      public Module[] getModules() {
        // The re-run profile reports no modules.
        Module[] modules = Module.EMPTY_ARRAY;
        return modules;
      }

      @Nullable
      @Override
      public RunProfileState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment environment) throws ExecutionException {
        final Project project = runConfiguration.getProject();
        final PhpInterpreter interpreter = PhpProjectConfigurationFacade.getInstance(project).getInterpreter();
        // Without a project interpreter, or without Behat settings for it, the command can't be
        // built, so getState returns null and no process starts.
        if (interpreter == null) {
          return null;
        }

        PhpTestFrameworkConfiguration frameworkConfiguration =
          BehatSettingsManager.getInstance(project).getConfigByInterpreter(interpreter);
        if (frameworkConfiguration == null) {
          return null;
        }

        final PhpSdkFileTransfer transfer = PhpSdkFileTransfer.getSdkFileTransfer(interpreter.getPhpSdkAdditionalData());
        // Stays null in the bare --rerun branch, where no temporary file exists to delete.
        ProcessListener processListener = null;

        final List<String> patterns = new SmartList<>();

        String version = PhpTestFrameworkVersionCache.getCache(project, "Behat", frameworkConfiguration);
        // Versions before 3 need the failed scenarios passed in a file
        final boolean addRealRerunPath = StringUtil.isNotEmpty(version) && "3".compareTo(version) > 0;
        if (addRealRerunPath) {
          try {
            final String pathToFile = writeFailedTestsToFile(interpreter, transfer, runConfiguration);
            // The option carries the generated file's path, as --rerun=<path returned by
            // createFile>.
            patterns.add(RERUN + "=" + pathToFile);
            processListener = new ProcessAdapter() {
              @Override
              public void processTerminated(ProcessEvent event) {
                try {
                  // Removes the rerun file once the Behat process ends; a failed deletion is only
                  // logged, so the finished run is not affected.
                  transfer.delete(project, TIMEOUT, true);
                }
                catch (ExecutionException e) {
                  LOG.warn("Failed to deleted temporary rerun file for Behat", e);
                }
              }
            };
          }
          catch (ExecutionException e) {
            // Both failure types are shown to the user and abort the re-run by returning null.
            showWarning(project, e.getMessage(), e);
            return null;
          }
          catch (IOException e) {
            showWarning(project, e.getMessage(), e);
            return null;
          }
        }
        else {
          // Without a file, the bare --rerun option is passed, e.g. for version "3.0".
          patterns.add(RERUN);
        }

        final Map<String, String> envVariables = Collections.emptyMap();
        // Builds the command with no extra environment variables; the patterns list holds only the
        // rerun option.
        final PhpCommandSettings command = runConfiguration.createCommand(interpreter, envVariables, patterns, false);
        // The transfer updates the command before the state is built, so its changes apply to the
        // started process.
        transfer.updateCommand(command);
        return runConfiguration.getState(environment, command, processListener);
      }
    };
  }

  /**
   * Collects the failed tests and writes one feature-file path per failed leaf test into a
   * temporary file through the transfer. Returns the path that createFile reports. Remote
   * interpreters get LF separators; local ones use the system separator.
   */
  @NotNull
  private String writeFailedTestsToFile(@NotNull PhpInterpreter interpreter,
                                        @NotNull PhpSdkFileTransfer transfer,
                                        @NotNull BehatRunConfiguration runConfiguration) throws IOException, ExecutionException {
    final Project project = runConfiguration.getProject();
    final List<AbstractTestProxy> failedTests = getFailedTests(project);
    StringBuilder sb = new StringBuilder();
    String separator = interpreter.isRemote() ? LineSeparator.LF.getSeparatorString() :
                       LineSeparator.getSystemLineSeparator().getSeparatorString();

    for (AbstractTestProxy testProxy : failedTests) {
      // Only leaf proxies count, and the path comes from the parent suite's location, so each
      // failed scenario contributes its feature file; two failures in one feature write that path
      // twice, since nothing removes duplicates.
      if (testProxy.isLeaf()) {
        AbstractTestProxy parentSuite = testProxy.getParent();
        if (parentSuite != null) {
          String url = parentSuite.getLocationUrl();
          String path = StringUtil.isEmpty(url) ? null : PathUtil.toPresentableUrl(url);
          // A parent without a usable location URL is logged and skipped rather than written as an
          // empty line.
          if (StringUtil.isEmpty(path)) {
            LOG.warn(BehatBundle.message("php.behat.run.configuration.rerun.empty.test.path", testProxy.getName(), url));
            continue;
          }
          sb.append(path).append(separator);
        }
      }
    }

    final String rerunConfigurationName = runConfiguration.getName();

    // The file name comes from the configuration name split into words and joined by underscores,
    // e.g. "RunAllFeatures" becomes "Run_All_Features".
    String baseName = StringUtil.join(NameUtil.nameToWords(rerunConfigurationName), "_");

    String filePath = transfer.createFile(project, baseName, sb.toString(), TEMP_DIRECTORY, TIMEOUT);
    return filePath;
  }

  private static void showWarning(@NotNull Project project, @NotNull String message, @Nullable Exception e) {
    final String title = BehatBundle.message("php.behat.run.configuration.rerun.failed.to.create.files.title");
    // The notification gets a null second argument, and the same message is also logged together
    // with the exception.
    BehatUtil.showErrorNotification(project, null, title, message);
    LOG.warn(message, e);
  }
}
