/*
 * Finds the version of a PHP test framework by running its executable through a PHP interpreter
 * with a version option and handing stdout to the subclass's parse. getVersion checks the
 * executable path, gets output through getCommandOutput and fails on empty output. Remote
 * interpreters run through the remote interpreter manager; local ones are started as an OS process
 * by getProcessOutput with a 30-second limit. Subclasses supply the display name, the title for
 * remote runs and the parser, and may change the option passed.
 */
package com.jetbrains.php;

import com.intellij.execution.ExecutionBundle;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.execution.process.ScriptRunnerUtil;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.PathUtil;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpSdkType;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * V is whatever version type a subclass's parse returns.
 */
abstract public class PhpTestFrameworkVersionDetector<V> {

  private static final Logger LOG = Logger.getInstance("com.jetbrains.php.PhpTestFrameworkVersionDetector");
  private static final String VERSION_OPTION = "--version";

  /**
   * Throws before running anything if the executable path is null or empty.
   */
  @NotNull
  public V getVersion(@NotNull Project project, @NotNull PhpInterpreter interpreter, @Nullable String executable)
    throws ExecutionException {
    final String name = getPresentableName();
    if (StringUtil.isEmpty(executable)) {
      throw new ExecutionException(PhpBundle.message("php.test.framework.version.path.to.exe.is.invalid", name));
    }
    String output = getCommandOutput(project, interpreter, executable);
    if (StringUtil.isEmpty(output)) {
      // The message names the option actually passed, including one a subclass returns from
      // getVersionOption.
      throw new ExecutionException(PhpBundle.message("php.test.framework.version.detector.empty.output", name, getVersionOption()));
    }
    return parse(output);
  }

  @NotNull
  protected String getVersionOption() {
    return VERSION_OPTION;
  }

  @NotNull
  protected abstract String getPresentableName();

  @NotNull
  protected abstract String getTitle();

  @NotNull
  protected abstract V parse(@NotNull String output) throws ExecutionException;

  @Nullable
  private String getCommandOutput(@NotNull Project project, @NotNull PhpInterpreter interpreter, @NotNull String executable)
    throws ExecutionException {
    // This array is the command sent to a remote interpreter; locally it is used only for the
    // debug log, while the process itself starts from the PHP binary found under the interpreter's
    // home path.
    String[] command = new String[]{interpreter.getHomePath(), executable, getVersionOption()};
    if (interpreter.isRemote()) {
      PhpRemoteInterpreterManager manager = PhpRemoteInterpreterManager.getInstance();
      if (manager != null) {
        return manager.getProcessOutput(project, interpreter.getPhpSdkAdditionalData(), command, getTitle());
      }
      throw new ExecutionException("Remote interpreter can't be executed. Please enable the PHP Remote Interpreter plugin.");
    }

    GeneralCommandLine commandLine = new GeneralCommandLine();
    // If no PHP binary is found the method returns null, which getVersion reports as empty output.
    VirtualFile phpBinary = PhpSdkType.getPhpBinary(interpreter.getHomePath());
    if (phpBinary != null) {
      commandLine.setExePath(PathUtil.getLocalPath(phpBinary.getPath()));
      commandLine.addParameter(PathUtil.getLocalPath(executable));
      commandLine.addParameter(getVersionOption());
      final ProcessOutput output = getProcessOutput(commandLine, 30 * 1000);
      final String err = output.getStderr();
      // Stderr goes only to the debug log; just stdout is returned for parsing.
      if (!StringUtil.isEmpty(err)) {
        LOG.debug("Error on executing '" + StringUtil.join(command, " ") + "': " + err);
      }
      return output.getStdout();
    }
    return null;
  }

  @NotNull
  public static ProcessOutput getProcessOutput(@NotNull GeneralCommandLine commandLine, long timeout)
    throws ExecutionException {
    // Output is collected by a listener registered before startNotify, so text printed right after
    // start is not lost; events carrying other output kinds are ignored.
    ProcessHandler processHandler = new OSProcessHandler(commandLine);
    final ProcessOutput scriptOutput = new ProcessOutput();
    processHandler.addProcessListener(new ProcessAdapter() {
      @Override
      public void onTextAvailable(ProcessEvent event, Key outputType) {
        if (ScriptRunnerUtil.STDOUT_OUTPUT_KEY_FILTER.value(outputType)) {
          scriptOutput.appendStdout(event.getText());
        } else if (ScriptRunnerUtil.STDERR_OUTPUT_KEY_FILTER.value(outputType)) {
          scriptOutput.appendStderr(event.getText());
        }
      }
    });
    processHandler.startNotify();

    // The timeout is in milliseconds; on expiry the process is killed and the message gives
    // seconds, for example 30000 shows as "30".
    if (!processHandler.waitFor(timeout)) {
      processHandler.destroyProcess();
      throw new ExecutionException(ExecutionBundle.message("script.execution.timeout", String.valueOf(timeout / 1000)));
    }
    return scriptOutput;
  }
}
