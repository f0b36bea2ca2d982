/*
 * Builds the command settings used to run a PHP interpreter for a project. It takes the project's
 * configured interpreter or a given one, and either resolves a local binary or asks the remote
 * interpreter manager for a command. It then adds the debugger extension and debugger options when
 * requested, and finally the interpreter's own configuration options. Callers set the debug flags
 * through loadDebugExtension or loadAndStartDebug before calling build, and the static create
 * overloads wrap that chain. validate runs the same interpreter and binary checks without building
 * and returns any ExecutionException message as a string.
 */
package com.jetbrains.php.config.commandLine;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Function;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.interpreters.PhpConfigurationOptionData;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;
import com.jetbrains.php.debug.PhpDebugExtension;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;
import com.jetbrains.php.run.PhpConfigurationOption;
import com.jetbrains.php.run.PhpRunUtil;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpCommandSettingsBuilder {
  /**
   * Maps each interpreter option to a run option with the same name and value; build uses it to
   * append the interpreter's configured options.
   */
  private static final Function<PhpConfigurationOptionData, PhpConfigurationOption> CONFIGURATION_OPTION_ADAPTER =
    configurationOption -> new PhpConfigurationOption(configurationOption.getName(), configurationOption.getValue());
  /**
   * The same message is thrown by build and returned by validate when no interpreter is set.
   */
  public static final String INTERPRETER_NOT_FOUND_ERROR = PhpBundle.message("validation.value.is.not.specified.or.invalid", PhpBundle.message("interpreter"));

  public static String getInterpreterNotFoundError() {
    return INTERPRETER_NOT_FOUND_ERROR;
  }

  @NotNull
  private final Project myProject;
  @Nullable
  private final PhpInterpreter myInterpreter;
  private boolean myLoadDebugExtension = false;
  private boolean myStartDebugger = false;

  public PhpCommandSettingsBuilder(@NotNull Project project) {
    myProject = project;
    // If the project has no interpreter configured, the field stays null and the failure comes
    // later from build, not from the constructor.
    myInterpreter = PhpProjectConfigurationFacade.getInstance(project).getInterpreter();
  }

  public PhpCommandSettingsBuilder(@NotNull Project project, @NotNull PhpInterpreter interpreter) {
    myProject = project;
    myInterpreter = interpreter;
  }

  @NotNull
  public PhpCommandSettingsBuilder loadDebugExtension() {
    // Only turns on extension loading; myStartDebugger keeps whatever value it had.
    this.myLoadDebugExtension = true;
    return this;
  }

  @NotNull
  public PhpCommandSettingsBuilder loadAndStartDebug(boolean startDebugger) {
    // One argument drives both flags, so passing false also clears an earlier loadDebugExtension
    // call, and calling loadDebugExtension afterwards turns loading back on without starting the
    // debugger.
    this.myLoadDebugExtension = startDebugger;
    this.myStartDebugger = startDebugger;
    return this;
  }

  @NotNull
  public PhpCommandSettingsBuilder loadAndStartDebug() {
    return loadAndStartDebug(true);
  }

  @NotNull
  public PhpCommandSettings build() throws ExecutionException {
    // Fails before any command exists, with the same message validate would give.
    if (myInterpreter == null) {
      throw new ExecutionException(INTERPRETER_NOT_FOUND_ERROR);
    }

    PhpCommandSettings command;

    // local environment
    if (!myInterpreter.isRemote()) {
      PhpCommandLinePathProcessor pathProcessor = PhpCommandLinePathProcessor.LOCAL;

      // The home path is resolved to the executable file by findPhpBinary, which throws if it is
      // missing, and the result is then run through the LOCAL processor.
      String path = pathProcessor.process(findPhpBinary(myInterpreter.getHomePath()).getPath());

      command = PhpCommandSettingsBuilder.create(path, pathProcessor, null);
    }
    // remote environment
    else {
      PhpRemoteInterpreterManager manager = PhpRemoteInterpreterManager.getInstance();
      if (manager == null) {
        throw new ExecutionException("Remote interpreter can't be executed. Please enable the PHP Remote Interpreter plugin.");
      }

      // For a remote interpreter, the manager builds the command from the interpreter's additional
      // data.
      command = manager.createPhpCommand(myProject, myInterpreter.getPhpSdkAdditionalData());
    }

    // Debug options need both the flag and a non-empty debugger id; without an id, nothing
    // debug-related is added even when myStartDebugger is set.
    if (myLoadDebugExtension && StringUtil.isNotEmpty(myInterpreter.getDebuggerId())) {
      String extension = myInterpreter.getDebuggerExtension();
      if (StringUtil.isNotEmpty(extension)) {
        command.addOption(PhpConfigurationOption.createZendExtensionOption(extension).getText());
      }

      if (myStartDebugger) {
        PhpProjectDebugConfiguration.State configuration = PhpProjectDebugConfiguration.getInstance(myProject).getState();
        // Debugger options are added only when the project debug settings ask to pass options on a
        // local run.
        if (configuration != null && configuration.isLocalPassConfigurationOptions()) {
          PhpDebugExtension debugExtension = PhpDebugUtil.getDebugExtensionByDebuggerId(myInterpreter.getDebuggerId());
          String remoteHost = null;

          if (myInterpreter.isRemote()) {
            PhpRemoteInterpreterManager manager = PhpRemoteInterpreterManager.getInstance();
            if (manager == null) {
              throw new ExecutionException("Remote interpreter can't be executed. Please enable the PHP Remote Interpreter plugin.");
            }

            remoteHost = manager.getRemoteHost(myProject, myInterpreter.getName(), myInterpreter.getPhpSdkAdditionalData());
          }
          remoteHost = StringUtil.notNullize(remoteHost, "127.0.0.1");

          command.addConfigurationOptions(debugExtension.getDebugConfigurationsOptions(myProject, remoteHost));
        }
      }
    }

    // The interpreter's own options are appended last, after any debugger options, on both the
    // local and the remote path.
    command.addConfigurationOptions(ContainerUtil.map(myInterpreter.getConfigurationOptions(), CONFIGURATION_OPTION_ADAPTER));

    return command;
  }

  @Nullable
  public static String validate(@NotNull Project project) {
    try {
      PhpInterpreter interpreter = PhpProjectConfigurationFacade.getInstance(project).getInterpreter();

      if (interpreter == null) {
        return INTERPRETER_NOT_FOUND_ERROR;
      }

      // additional data
      PhpSdkAdditionalData data = interpreter.getPhpSdkAdditionalData();
      // The additional data is checked first, and any non-empty message is returned unchanged
      // before the binary check runs.
      String validate = data.validate(project, null);

      if (StringUtil.isNotEmpty(validate)) {
        return validate;
      }

      // interpreter location
      if (!interpreter.isRemote()) {
        // The result is ignored because the call only matters for its exception, caught below;
        // remote interpreters skip this local check.
        findPhpBinary(interpreter.getHomePath());
      }

      return null;
    }
    catch (ExecutionException e) {
      // Each ExecutionException becomes the returned message, and a null return means the
      // interpreter passed every check.
      return e.getMessage();
    }
  }

  /**
   * A command for a PHP binary on this machine, with local paths and no interpreter data.
   */
  @NotNull
  public static PhpCommandSettings createLocal(@NotNull String pathToBinary) {
    return create(pathToBinary, PhpCommandLinePathProcessor.LOCAL, null);
  }

  /**
   * Wraps the constructor directly and performs no checks.
   */
  public static PhpCommandSettings create(@NotNull String pathToBinary,
                                          @NotNull PhpCommandLinePathProcessor pathProcessor,
                                          @Nullable PhpSdkAdditionalData data) {
    return new PhpCommandSettings(pathToBinary, pathProcessor, data);
  }

  @NotNull
  public static PhpCommandSettings create(@NotNull Project project, boolean withDebuggerOptions) throws ExecutionException {
    // Passing false gives a command with neither the debug extension nor debugger options.
    return new PhpCommandSettingsBuilder(project).loadAndStartDebug(withDebuggerOptions).build();
  }

  @NotNull
  public static PhpCommandSettings create(@NotNull Project project, @NotNull PhpInterpreter interpreter, boolean withDebuggerOptions) throws ExecutionException {
    return new PhpCommandSettingsBuilder(project, interpreter).loadAndStartDebug(withDebuggerOptions).build();
  }

  @NotNull
  public static VirtualFile findPhpBinary(@Nullable String phpHome) throws ExecutionException {
    VirtualFile f = PhpRunUtil.findFileOrDirectory(phpHome, false);
    if (f == null) {
      throw new ExecutionException(PhpBundle.message("validation.value.is.not.specified.or.invalid", "PHP home"));
    }

    // A directory home is searched for PHP_EXECUTABLE as a direct child, while a file home is
    // returned unchanged and its name is not checked.
    if (f.isDirectory()) {
      String exeName = PhpProjectConfigurationFacade.PHP_EXECUTABLE;
      VirtualFile executable = f.findChild(exeName);

      if (executable == null) {
        throw new ExecutionException(PhpBundle.message("validation.0.not.found.at.1", exeName, f.getPresentableUrl()));
      }
      else if (executable.isDirectory()) {
        // A child that has the executable's name but is itself a directory is rejected.
        throw new ExecutionException(PhpBundle.message("validation.0.is.not.a.directory", executable.getPresentableUrl()));
      }
      return executable;
    }

    return f;
  }
}
