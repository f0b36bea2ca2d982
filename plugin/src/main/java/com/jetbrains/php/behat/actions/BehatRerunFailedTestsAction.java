/*
 * Builds the rerun-failed-tests action for Behat runs by wrapping the console's Behat run
 * configuration in a profile whose state launches Behat again with the --rerun option. When the
 * cached framework version is below 3, the locations of failed tests are written into a temporary
 * file through the interpreter's SDK file transfer, and that file's path is passed as
 * --rerun=path. In that case a process listener calls the transfer's delete when the process ends.
 * Otherwise the bare --rerun flag is passed. If the file cannot be created, a notification is
 * shown and no state is returned, so nothing runs.
 */
package com.jetbrains.php.behat.actions;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessListener;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.testframework.AbstractTestProxy;
import com.intellij.execution.testframework.actions.AbstractRerunFailedTestsAction;
import com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleProperties;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComponentContainer;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.codeStyle.NameUtil;
import com.intellij.util.LineSeparator;
import com.intellij.util.PathUtil;
import com.intellij.util.SmartList;
import com.jetbrains.php.behat.BehatBundle;
import com.jetbrains.php.behat.BehatFrameworkType;
import com.jetbrains.php.behat.BehatUtil;
import com.jetbrains.php.behat.run.BehatRunConfiguration;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpSdkFileTransfer;
import com.jetbrains.php.testFramework.PhpTestFrameworkConfiguration;
import com.jetbrains.php.testFramework.PhpTestFrameworkSettingsManager;
import com.jetbrains.php.testFramework.PhpTestFrameworkVersionCache;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BehatRerunFailedTestsAction extends AbstractRerunFailedTestsAction {
  private static final Logger LOG = Logger.getInstance(BehatRerunFailedTestsAction.class);
  /**
   * Timeout handed to the file transfer, both when creating the rerun file and when deleting on
   * termination.
   */
  private static final int TIMEOUT = 5000;
  private static final String RERUN = "--rerun";
  /**
   * Directory name passed to createFile for the rerun file.
   */
  private static final String TEMP_DIRECTORY = "behat_rerun_temp.tmp";

  public BehatRerunFailedTestsAction(@NotNull ComponentContainer componentContainer,
                                     SMTRunnerConsoleProperties consoleProperties) {
    super(componentContainer);
    // init stores the console properties, which getRunProfile later reads as myConsoleProperties,
    // so it must run in the constructor before the action is used.
    init(consoleProperties);
  }

  @Nullable
  @Override
  protected MyRunProfile getRunProfile(@NotNull final ExecutionEnvironment environment) {
    final RunProfile profile = myConsoleProperties.getConfiguration();
    // Any other configuration type skips the wrapper and ends in the warning and null return
    // below.
    if (profile instanceof BehatRunConfiguration) {
      final BehatRunConfiguration runConfiguration = (BehatRunConfiguration)profile;

      return new MyRunProfile(runConfiguration) {
        @Nullable
        @Override
        public RunProfileState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment environment)
          throws ExecutionException {
          // getPeer gives back the configuration passed to MyRunProfile above, so the cast matches
          // the instanceof check.
          final BehatRunConfiguration runConfiguration = (BehatRunConfiguration)getPeer();
          final Project project = runConfiguration.getProject();
          final PhpInterpreter interpreter = runConfiguration.getInterpreter();

          // Without an interpreter, or without a framework configuration, getState returns null
          // and no process is started.
          if (interpreter != null) {
            final VirtualFile baseFile = runConfiguration.getBaseFile(null, interpreter);
            final PhpTestFrameworkConfiguration frameworkConfiguration =
              PhpTestFrameworkSettingsManager.getInstance(project).getOrCreateByInterpreter(BehatFrameworkType.getInstance(), interpreter,
                                                                                            baseFile, true);
            if (frameworkConfiguration != null) {
              PhpSdkFileTransfer transfer = PhpSdkFileTransfer.getSdkFileTransfer(interpreter.getPhpSdkAdditionalData());
              // Stays null for the bare --rerun case, so getState then receives no listener.
              ProcessListener processListener = null;
              List<String> params = new SmartList<>();
              // The version comparison below is a string compareTo: for "2.5.3", "3".compareTo
              // gives a positive value and selects file mode. For "3.0.0", the shared prefix makes
              // it 1 - 5 = -4, so the bare flag is used. An empty or null version also takes the
              // bare flag.
              final String frameworkVersion = PhpTestFrameworkVersionCache.getCache(project, frameworkConfiguration);

              // Behat older than 3 expects the failed scenarios in a file passed to --rerun
              if (StringUtil.isNotEmpty(frameworkVersion) && "3".compareTo(frameworkVersion) > 0) {
                String info;
                try {
                  info = writeFailedTestsToFile(interpreter, transfer, runConfiguration);
                  // info is the path returned by transfer.createFile, placed directly after the
                  // equals sign.
                  params.add(RERUN + "=" + info);
                }
                catch (ExecutionException | IOException e) {
                  showWarning(project, e.getMessage(), e);
                  // A null state means the rerun is abandoned after the user has been notified.
                  return null;
                }

                processListener = new ProcessListener() {
                  @Override
                  public void processTerminated(@NotNull ProcessEvent event) {
                    try {
                      // Runs only after the Behat process terminates, so the file is still present
                      // while Behat reads it; a failed delete is only logged.
                      transfer.delete(project, TIMEOUT, true);
                    }
                    catch (ExecutionException e) {
                      LOG.warn("Failed to deleted temporary rerun file for Behat", e);
                    }
                  }
                };
              }
              else {
                params.add(RERUN);
              }

              // No extra environment variables are added for the rerun.
              final Map<String, String> environmentVariables = Collections.emptyMap();
              PhpCommandSettings commandSettings = runConfiguration.createCommand(interpreter, environmentVariables, params,
                                                                                  frameworkConfiguration, false);
              // The transfer updates the built command settings before they are handed to
              // getState.
              transfer.updateCommand(commandSettings);
              return runConfiguration.getState(environment, commandSettings, processListener);
            }
          }
          return null;
        }
      };
    }
    LOG.warn(BehatBundle.message("php.behat.run.configuration.rerun.incorrect.configuration", profile.getClass()));
    return null;
  }

  /**
   * Writes one presentable path per line, each followed by the separator: LF for remote
   * interpreters and the system separator for local ones. The file name is the run configuration's
   * name split into words and joined with underscores, so "FeatureTests" becomes "Feature_Tests".
   * Returns the path reported by createFile.
   */
  @NotNull
  private String writeFailedTestsToFile(@NotNull PhpInterpreter interpreter, @NotNull PhpSdkFileTransfer transfer,
                                        @NotNull BehatRunConfiguration runConfiguration)
    throws IOException, ExecutionException {
    final Project project = runConfiguration.getProject();
    final List<AbstractTestProxy> failedTests = getFailedTests(project);
    final StringBuilder failedTestPath = new StringBuilder();
    final String separator = interpreter.isRemote()
                             ? LineSeparator.LF.getSeparatorString()
                             : LineSeparator.getSystemLineSeparator().getSeparatorString();

    for (AbstractTestProxy test : failedTests) {
      // Only leaf tests count, and it is the parent's location that is written; several failed
      // leaves under one parent each append the same line, since nothing removes duplicates.
      if (test.isLeaf()) {
        final AbstractTestProxy parent = test.getParent();
        if (parent != null) {
          final String locationUrl = parent.getLocationUrl();
          String presentableUrl = StringUtil.isEmpty(locationUrl) ? null : PathUtil.toPresentableUrl(locationUrl);

          // Tests whose parent has no usable location are logged and skipped, so the file can end
          // up empty.
          if (StringUtil.isEmpty(presentableUrl)) {
            LOG.warn(BehatBundle.message("php.behat.run.configuration.rerun.empty.test.path", test.getName(), locationUrl));
          }
          else {
            failedTestPath.append(presentableUrl).append(separator);
          }
        }
      }
    }

    String fileName = StringUtil.join(NameUtil.nameToWords(runConfiguration.getName()), "_");
    return transfer.createFile(project, fileName, failedTestPath.toString(), TEMP_DIRECTORY, TIMEOUT);
  }

  /**
   * Shows an error notification with a fixed title and the given message, then logs the message
   * together with the exception.
   */
  private static void showWarning(@NotNull Project project,
                                  @NotNull @NlsContexts.NotificationContent String message,
                                  @Nullable Exception ex) {
    final String title = BehatBundle.message("php.behat.run.configuration.rerun.failed.to.create.files.title");
    BehatUtil.showErrorNotification(project, title, message);
    LOG.warn(message, ex);
  }
}
