/*
 * Builds the rerun-failed-tests action for Behat by wrapping the console's Behat run configuration
 * in a run profile that starts Behat again with a rerun flag. The cached Behat version decides the
 * flag's form. For versions below 3, the paths of the failed scenarios' parents are written to a
 * temporary file, either locally or through the remote interpreter manager, and that file is
 * passed as --rerun=<path>. A process listener then deletes the file when the process ends. For
 * other versions a bare --rerun is passed and nothing needs cleaning up.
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
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.codeStyle.NameUtil;
import com.intellij.util.LineSeparator;
import com.intellij.util.PathUtil;
import com.intellij.util.SmartList;
import com.jetbrains.php.behat.BehatBundle;
import com.jetbrains.php.behat.BehatCommandCreator;
import com.jetbrains.php.behat.BehatSettings;
import com.jetbrains.php.behat.BehatSettingsManager;
import com.jetbrains.php.behat.BehatUtil;
import com.jetbrains.php.behat.run.BehatRunConfiguration;
import com.jetbrains.php.behat.version.BehatVersionCache;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BehatRerunFailedTestsAction extends AbstractRerunFailedTestsAction {
  private static final Logger LOG = Logger.getInstance("com.jetbrains.php.behat.actions.BehatRerunFailedTestsAction");

  /**
   * Timeout passed to both the remote file creation and the remote deletion calls.
   */
  private static final int TIMEOUT = 5000;
  private static final String RERUN = "--rerun";
  /**
   * Used as the local temp directory prefix and as the remote directory name; cleanup recognises
   * the per-run directory by this name.
   */
  private static final String TEMP_DIRECTORY = "behat_rerun_temp.tmp";

  public BehatRerunFailedTestsAction(@NotNull ComponentContainer componentContainer, SMTRunnerConsoleProperties properties) {
    super(componentContainer);
    init(properties);
  }

  @Nullable
  @Override
  protected MyRunProfile getRunProfile(@NotNull final ExecutionEnvironment environment) {
    RunProfile configuration = myConsoleProperties.getConfiguration();
    if (!(configuration instanceof BehatRunConfiguration)) {
      LOG.warn(BehatBundle.message("php.behat.run.configuration.rerun.incorrect.configuration", configuration.getClass()));
      return null;
    }
    final BehatRunConfiguration runConfiguration = (BehatRunConfiguration)configuration;

    return new MyRunProfile(runConfiguration) {
      @NotNull
      @Override
      public Module[] getModules() {
        return new Module[0];
      }

      @Nullable
      @Override
      public RunProfileState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment environment) throws ExecutionException {
        BehatRunConfiguration runConfiguration = (BehatRunConfiguration)getPeer();
        final Project project = runConfiguration.getProject();
        final PhpInterpreter phpInterpreter = PhpProjectConfigurationFacade.getInstance(project).getInterpreter();
        if (phpInterpreter == null) return null;
        final BehatSettings settings = BehatSettingsManager.getInstance(project).getSettingsByInterpreter(phpInterpreter);
        if (settings == null) return null;

        final ProcessListener cleanupListener;

        List<String> args = new SmartList<String>();

        // The version comes from a cache and may be empty; an empty version falls through to the
        // bare --rerun branch. The comparison is on strings, e.g. "3".compareTo("2.5.1") is
        // positive (file branch), while "3".compareTo("3.0.0") is negative (bare flag).
        String version = BehatVersionCache.getInstance(project).getVersion(settings.getDefaultName(project));
        // Behat versions before 3 read the failed scenarios from a file given to --rerun
        if (StringUtil.isNotEmpty(version) && "3".compareTo(version) > 0) {
          try {
            final String filePath = writeFailedTestsToFile(phpInterpreter, runConfiguration);
            args.add(RERUN + "=" + filePath);
            // Captures the interpreter and path so the temporary file is removed once the rerun
            // process terminates.
            cleanupListener = new ProcessAdapter() {
              @Override
              public void processTerminated(final ProcessEvent event) {
                cleanup(project, phpInterpreter, filePath);
              }
            };
          }
          catch (ExecutionException e) {
            // A failure while writing the file is shown to the user and aborts the rerun instead
            // of running Behat without the failed-test list.
            showWarning(project, e.getMessage(), e);
            return null;
          }
          catch (IOException e) {
            showWarning(project, e.getMessage(), e);
            return null;
          }
        }
        else {
          // No file was written, so there is nothing to delete after the run.
          cleanupListener = null;
          args.add(RERUN);
        }

        Map<String, String> envs = Collections.emptyMap();

        final BehatRunConfiguration.Settings runConfigSettings = runConfiguration.getSettings();
        PhpCommandSettings phpCommandSettings =
          BehatCommandCreator.createCommand(project, "behat.php", runConfigSettings, envs, args, version, false);

        // The cleanup listener, null in the bare-flag case, is handed to the configuration's state
        // together with the built command; a null command means no run.
        return phpCommandSettings == null ? null : runConfiguration.getState(environment, phpCommandSettings, cleanupListener);
      }
    };
  }

  /**
   * Runs from the process-termination callback, so failures are only logged. On a remote
   * interpreter, if the file's parent directory is named exactly TEMP_DIRECTORY (e.g.
   * ".../behat_rerun_temp.tmp/My_Config"), that directory is deleted instead of only the file.
   */
  private static void cleanup(@NotNull Project project, @NotNull PhpInterpreter phpInterpreter, @NotNull String filePath) {
    if (phpInterpreter.isRemote()) {
      PhpRemoteInterpreterManager interpreterManager = PhpRemoteInterpreterManager.getInstance();
      if (interpreterManager == null) {
        LOG.warn("Remote interpreter can't be executed. Please enable the PHP Remote Interpreter plugin.");
        return;
      }
      try {
        final String parentPath = PathUtil.getParentPath(filePath);
        if (StringUtil.isNotEmpty(parentPath) && FileUtil.namesEqual(PathUtil.getFileName(parentPath), TEMP_DIRECTORY)) {
          interpreterManager.deleteFromRemote(project, phpInterpreter.getPhpSdkAdditionalData(), parentPath, true, TIMEOUT);
        }
        else {
          interpreterManager.deleteFromRemote(project, phpInterpreter.getPhpSdkAdditionalData(), filePath, false, TIMEOUT);
        }
      }
      catch (ExecutionException e) {
        LOG.warn("Failed to deleted temporary rerun file for Behat", e);
      }
    }
    else {
      // Locally the file is deleted first, because the parent directory has to be empty before
      // File.delete can remove it.
      File localFile = new File(filePath);
      File parent = localFile.getParentFile();
      boolean deleted = localFile.delete();
      // FileUtil.createTempDirectory names the directory from the TEMP_DIRECTORY prefix, so a parent
      // starting with TEMP_DIRECTORY is taken to be the per-run directory and removed after the file; the
      // result of deleting the parent then replaces the file result in the warning check.
      if (parent != null && parent.exists() && parent.getName().startsWith(TEMP_DIRECTORY)) {
        deleted = parent.delete();
      }
      if (!deleted) {
        LOG.warn("Failed to deleted temporary rerun file for Behat");
      }
    }
  }

  @NotNull
  private String writeFailedTestsToFile(@NotNull PhpInterpreter phpInterpreter, @NotNull BehatRunConfiguration runConfiguration)
    throws IOException, ExecutionException {
    Project project = runConfiguration.getProject();
    // Failed tests come from the base action and are collected for the project's current test
    // results.
    final List<AbstractTestProxy> failedTests = getFailedTests(project);
    StringBuilder text = new StringBuilder();

    // Remote interpreters get LF line endings; local runs use the system separator.
    final String ls = phpInterpreter.isRemote() ? LineSeparator.LF.getSeparatorString() : LineSeparator.getSystemLineSeparator().getSeparatorString();

    // Only leaf tests are used, and each one writes its parent's path, so several failed scenarios
    // under one parent produce repeated lines. A leaf whose parent has no usable location is
    // skipped with a warning.
    for (AbstractTestProxy test : failedTests) {
      if (test.isLeaf()) {
        final AbstractTestProxy parent = test.getParent();
        if (parent == null) continue;
        final String parentUrl = parent.getLocationUrl();
        final String parentPath = StringUtil.isEmpty(parentUrl) ? null : PathUtil.toPresentableUrl(parentUrl);
        if (StringUtil.isEmpty(parentPath)) {
          LOG.warn(BehatBundle.message("php.behat.run.configuration.rerun.empty.test.path", test.getName(), parentUrl));
          continue;
        }
        text.append(parentPath);
        text.append(ls);
      }
    }

    // The run configuration's name, split into words and joined with underscores, becomes the
    // rerun file name.
    final String configName = StringUtil.join(NameUtil.nameToWords(runConfiguration.getName()), "_");

    if (phpInterpreter.isRemote()) {
      PhpRemoteInterpreterManager interpreterManager = PhpRemoteInterpreterManager.getInstance();
      if (interpreterManager == null) {
        throw new ExecutionException("Remote interpreter can't be executed. Please enable the PHP Remote Interpreter plugin.");
      }
      // Relative path handed to the remote manager, which returns the path where the file was
      // actually created; that returned path is what Behat receives.
      final String remotePath = TEMP_DIRECTORY + "/" + configName;
      try {
        final String remoteFilePath =
          interpreterManager.createRemoteFile(project, phpInterpreter.getPhpSdkAdditionalData(), remotePath, text.toString(), TIMEOUT);
        return remoteFilePath;
      }
      catch (ExecutionException e) {
        // Rewrapped with a localized message, which getState shows to the user.
        throw new ExecutionException(BehatBundle.message("php.behat.run.configuration.rerun.failed.to.create.files"), e);
      }
    }

    // A fresh temp directory per run keeps reruns of configurations with the same name from
    // overwriting each other's files.
    final File localTempDir = FileUtil.createTempDirectory(TEMP_DIRECTORY, "");
    File localFile = new File(localTempDir.getPath() + File.separator + configName);
    FileUtil.writeToFile(localFile, text.toString());
    return localFile.getPath();
  }

  /**
   * Reports a failure both as a user-facing error notification and in the log.
   */
  private static void showWarning(@NotNull Project project, @NotNull String errorText, @Nullable Exception e) {
    String title = BehatBundle.message("php.behat.run.configuration.rerun.failed.to.create.files.title");
    BehatUtil.showErrorNotification(project, null, title, errorText);
    LOG.warn(errorText, e);
  }
}
