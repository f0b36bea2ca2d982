/*
 * Builds the settings used to launch PHP for a project. Its first step resolves the project's
 * interpreter. For a remote interpreter it hands the work to the remote interpreter manager; for a
 * local one it finds the PHP binary under the interpreter's home path and wraps it with the local
 * path processor. The create overloads can add debugger options and then always append the
 * interpreter's own configuration options. validate runs the same interpreter checks as create,
 * but returns an error message instead of throwing.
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
import com.jetbrains.php.config.phpInfo.PhpInfo;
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
   * Turns each stored name/value option into a run option; create maps the interpreter's whole
   * option list through it.
   */
  private static final Function<PhpConfigurationOptionData, PhpConfigurationOption> CONFIGURATION_OPTION_ADAPTER =
    new Function<PhpConfigurationOptionData, PhpConfigurationOption>() {
      @Override
      public PhpConfigurationOption fun(PhpConfigurationOptionData configurationOption) {
        return new PhpConfigurationOption(configurationOption.getName(), configurationOption.getValue());
      }
    };
  /**
   * validate returns this same message and create throws it, so a missing interpreter reads the
   * same either way.
   */
  public static final String INTERPRETER_NOT_FOUND_ERROR = PhpBundle.message("validation.value.is.not.specified.or.invalid",
                                                                             PhpBundle.message("interpreter"));

  public static PhpCommandSettings createLocal(@NotNull final String pathToBinary) {
    return new PhpCommandSettings(pathToBinary, PhpCommandLinePathProcessor.LOCAL, null);
  }

  /**
   * Returns null when the interpreter is usable, otherwise the first problem found. It checks, in
   * order, that an interpreter is set, that its additional data validates (any non-empty message
   * wins), and for local interpreters that the binary can be found; an ExecutionException becomes
   * its message.
   */
  @Nullable
  public static String validate(@NotNull Project project) {
    try {
      PhpInterpreter interpreter = PhpProjectConfigurationFacade.getInstance(project).getInterpreter();
      if (interpreter == null) {
        return INTERPRETER_NOT_FOUND_ERROR;
      }

      PhpSdkAdditionalData data = interpreter.getPhpSdkAdditionalData();
      String validate = data.validate(project, null);
      if (StringUtil.isNotEmpty(validate)) {
        return validate;
      }

      if (!interpreter.isRemote()) {
        // The result is discarded; the call is made only so a missing or invalid home path throws
        // and gets reported.
        PhpCommandSettingsBuilder.findPhpBinary(interpreter.getHomePath());
      }
    } catch (ExecutionException e) {
      return e.getMessage();
    }

    return null;
  }

  public static PhpCommandSettings create(@NotNull final String pathToBinary,
                                                 @NotNull final PhpCommandLinePathProcessor pathProcessor,
                                                 @Nullable final PhpSdkAdditionalData data) {
    return new PhpCommandSettings(pathToBinary, pathProcessor, data);
  }

  @NotNull
  public static PhpCommandSettings create(@NotNull final Project project, boolean withDebuggerOptions) throws ExecutionException {
    PhpInterpreter interpreter = PhpProjectConfigurationFacade.getInstance(project).getInterpreter();
    if (interpreter == null) {
      throw new ExecutionException(INTERPRETER_NOT_FOUND_ERROR);
    }

    return create(project, interpreter, withDebuggerOptions);
  }

  @NotNull
  public static PhpCommandSettings create(@NotNull final Project project, @NotNull final PhpInterpreter interpreter,
                                          boolean withDebuggerOptions) throws ExecutionException {
    // The base command is built before any options are added, so debugger options come before the
    // interpreter's own options.
    PhpCommandSettings phpCommandLineCommand = buildCommand(project, interpreter);

    // Debugger options are added only when requested, when the interpreter has a non-empty
    // debugger id, and when the project debug state exists and allows passing configuration
    // options.
    if (withDebuggerOptions && StringUtil.isNotEmpty(interpreter.getDebuggerId())) {
      PhpProjectDebugConfiguration.State configuration = PhpProjectDebugConfiguration.getInstance(project).getState();
      if (configuration != null && configuration.isLocalPassConfigurationOptions()) {
        PhpDebugExtension debugExtension = PhpDebugUtil.getDebugExtensionByDebuggerId(interpreter.getDebuggerId());
        PhpInfo phpInfo = PhpProjectConfigurationFacade.getInstance(project).getPhpInfo();
        phpCommandLineCommand.addConfigurationOptions(
            debugExtension.getDebugConfigurationsOptions(project, phpInfo, interpreter.isRemote()));
      }
    }

    // The interpreter's own configuration options are appended last, after any debugger options.
    phpCommandLineCommand.addConfigurationOptions(ContainerUtil.map(interpreter.getConfigurationOptions(), CONFIGURATION_OPTION_ADAPTER));
    return phpCommandLineCommand;
  }

  @NotNull
  protected static PhpCommandSettings buildCommand(@NotNull final Project project,
                                                                @NotNull final PhpInterpreter interpreter) throws ExecutionException {
    // A remote interpreter needs the remote manager; if none is available the launch fails with an
    // ExecutionException rather than falling back to a local run.
    if (interpreter.isRemote()) {
      PhpRemoteInterpreterManager manager = PhpRemoteInterpreterManager.getInstance();

      if (manager == null) {
        throw new ExecutionException("Remote interpreter can't be executed. Please enable the PHP Remote Interpreter plugin.");
      }
      return manager.createPhpCommand(project, interpreter.getId(), interpreter.getPhpSdkAdditionalData()) ;
    }

    String phpHome = interpreter.getHomePath();

    VirtualFile binary = findPhpBinary(phpHome);

    // A local command always uses the local path processor and carries no additional data.
    PhpCommandLinePathProcessor pathProcessor = PhpCommandLinePathProcessor.LOCAL;
    String path = pathProcessor.process(binary.getPath());
    return PhpCommandSettingsBuilder.create(path, pathProcessor, null);
  }

  /**
   * phpHome may name the executable itself or a directory that holds it. A file is returned as is.
   * For a directory, the child named by PHP_EXECUTABLE is returned, and a missing child, or a
   * child that is itself a directory, throws. A missing or unresolvable phpHome also throws.
   */
  @NotNull
  public static VirtualFile findPhpBinary(@Nullable final String phpHome) throws ExecutionException {
    VirtualFile binary = PhpRunUtil.findFileOrDirectory(phpHome, false);
    if (binary == null) {
      throw new ExecutionException(PhpBundle.message("validation.value.is.not.specified.or.invalid", "PHP home"));
    }

    if (binary.isDirectory()) {
      String phpExecutableName = PhpProjectConfigurationFacade.PHP_EXECUTABLE;
      VirtualFile executable = binary.findChild(phpExecutableName);
      if (executable == null) {
        throw new ExecutionException(PhpBundle.message("validation.0.not.found.at.1", phpExecutableName, binary.getPresentableUrl()));
      }
      if (executable.isDirectory()) {
        throw new ExecutionException(PhpBundle.message("validation.0.is.not.a.directory", executable.getPresentableUrl()));
      }
      return executable;
    }
    return binary;
  }
}
