/*
 * Static helpers that run the PHP interpreter on a remote host through the SDK's remote
 * credentials and parse what it prints. One runs the phpinfo helper script to get a PhpInfo, and
 * the other runs --ini to find the configuration directory. Both build an argument array and send
 * it through getProcessOutput.
 */
package com.jetbrains.php.remote;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.remote.RemoteSdkCredentials;
import com.intellij.remote.RemoteSdkException;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.phpInfo.PhpInfo;
import com.jetbrains.php.config.phpInfo.PhpInfoUtil;
import com.jetbrains.php.remote.interpreter.PhpRemoteSdkAdditionalData;
import com.jetbrains.php.run.PhpConfigurationOption;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;
import com.jetbrains.plugins.remotesdk.RemoteSdkUtil;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpRemoteProcessUtil {
  private PhpRemoteProcessUtil() {
  }

  /**
   * Runs phpinfo.php from the helpers directory on the remote interpreter, with the given
   * configuration options, under modal progress.
   * Returns null if there is no remote interpreter manager or the run fails or is interrupted.
   */
  @Nullable
  public static PhpInfo getRemotePhpInfoWithProgress(
    @NotNull final Project project, @NotNull final PhpRemoteSdkAdditionalData remoteData,
    @NotNull final List<PhpConfigurationOption> configurationOptions,
    @Nullable JComponent parentComponent) {

    PhpRemoteInterpreterManager remoteInterpreterManager = PhpRemoteInterpreterManager.getInstance();
    // Without a remote interpreter manager nothing is run; the manager is not used beyond this
    // check.
    if (remoteInterpreterManager == null) return null;

    // Carries the parsed result out of the nested runnables, which cannot assign to a local
    // variable.
    final Ref<PhpInfo> phpInfoRef = new Ref<PhpInfo>();

    // The modal progress is started on the UI thread; a caller on another thread blocks until it
    // finishes, so the Ref is filled before it is read.
    UIUtil.invokeAndWaitIfNeeded(new Runnable() {
      @Override
      public void run() {
        ProgressManager.getInstance().runProcessWithProgressSynchronously(
          new Runnable() {
            @Override
            public void run() {
              try {
                final String interpreterPath = remoteData.getInterpreterPath();
                // For example, helpers path "/opt/helpers" gives "/opt/helpers/phpinfo.php".
                final String phpInfoPath = remoteData.getHelpersPath() + "/" + "phpinfo.php";
                final List<String> options = new ArrayList<>();
                // Arguments are ordered as interpreter, then options, then script, so each option
                // applies to the PHP run rather than being passed to the script.
                options.add(interpreterPath);
                // Each option goes before the script as "-dname=value"; one with a blank name gives
                // nothing, as for a local interpreter.
                for (PhpConfigurationOption option : configurationOptions) {
                  if (!option.getText().isEmpty()) options.add(option.getText());
                }
                options.add(phpInfoPath);
                final ProcessOutput processOutput = getProcessOutput(
                  project, remoteData.getRemoteSdkCredentials(project, false), options.toArray(new String[0]));
                // Only stdout is parsed; stderr is ignored.
                phpInfoRef.set(PhpInfoUtil.parsePhpInfoConfiguration(processOutput.getStdout()));
              }
              catch (ExecutionException e) {
                // Any failure here, like an interruption, yields null rather than an exception.
                phpInfoRef.set(null);
              }
              catch (InterruptedException e) {
                phpInfoRef.set(null);
              }
            }
          },
          PhpBundle.message("analyzing.php.sdk"), false, project, parentComponent);
      }
    });
    return phpInfoRef.get();
  }

  @Nullable
  public static String getPhpConfigurationDir(@NotNull final Project project, @NotNull final PhpRemoteSdkAdditionalData remoteData)
    throws ExecutionException {
    final String interpreterPath = remoteData.getInterpreterPath();
    // "--ini" makes PHP print its configuration file locations, which parsePhpIniOutput reads.
    final String[] options = {interpreterPath, "--ini"};
    try {
      final ProcessOutput processOutput = getProcessOutput(
        project, remoteData.getRemoteSdkCredentials(project, false), options);
      return PhpInfoUtil.parsePhpIniOutput(processOutput.getStdout());
    }
    catch (InterruptedException e) {
      // Interruption is wrapped so callers only have to handle ExecutionException.
      throw new ExecutionException(e);
    }
  }

  @NotNull
  public static ProcessOutput getProcessOutput(
    @Nullable final Project project, @NotNull final RemoteSdkCredentials data,
    @NonNls String[] command) throws RemoteSdkException {
    final GeneralCommandLine cmd = new GeneralCommandLine(command);
    // The constructor takes command[0] as the executable and the rest as parameters; setExePath
    // then replaces the executable with the credentials' interpreter path.
    cmd.setExePath(data.getInterpreterPath());
    return RemoteSdkUtil.getProcessOutput(project, data, cmd);
  }
}
