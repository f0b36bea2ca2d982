/*
 * Builds the command line for running a PHP interpreter. A factory takes the binary either from
 * the project's configured interpreter or from a given path. Chained setters then collect options,
 * a script, arguments, environment variables and a working directory. createGeneralCommandLine
 * turns that state into a GeneralCommandLine with options before the script and arguments after
 * it.
 */
package com.jetbrains.php.config;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.ParametersList;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Function;
import com.intellij.util.PathUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.HashMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.interpreters.PhpConfigurationOptionData;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.run.PhpCommandLineSettings;
import com.jetbrains.php.run.PhpConfigurationOption;
import com.jetbrains.php.run.PhpRunUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpCommandLineCommand {

  /**
   * Converts the interpreter's stored option data into the run-side option type so it can be fed
   * through addConfigurationOptions.
   */
  private static final Function<PhpConfigurationOptionData, PhpConfigurationOption> CONFIGURATION_OPTION_ADAPTER =
    new Function<PhpConfigurationOptionData, PhpConfigurationOption>() {
      @Override
      public PhpConfigurationOption fun(PhpConfigurationOptionData configurationOption) {
        return new PhpConfigurationOption(configurationOption.getName(), configurationOption.getValue());
      }
    };
  /**
   * One message serves both failures: no interpreter name configured, and a name that matches no
   * interpreter.
   */
  private static final String INTERPRETER_NOT_FOUND_ERROR = PhpBundle.message(
    "validation.value.is.not.specified.or.invalid",
    PhpBundle.message("interpreter"));

  /**
   * Interpreter switches in insertion order, placed before the script path. Holds both the -d
   * entries built from configuration options and any parsed parameters.
   */
  @NotNull
  private final List<String> myOptions;

  @Nullable
  private String myScriptPath;
  @Nullable
  private String myWorkingDirectory;
  @NotNull
  private final List<String> myArgs;
  @NotNull
  private final Map<String, String> myEnvs;
  @NotNull
  private final String myPhpBinary;
  /**
   * The constructor sets this to true, so the child inherits the parent environment unless told
   * otherwise.
   */
  private boolean myPassParentEnvs;

  /**
   * Throws ExecutionException when no interpreter name is set or the name is unknown. Otherwise it
   * resolves the binary under the interpreter's home and preloads the interpreter's configuration
   * options as -d switches, in the interpreter's order.
   */
  @NotNull
  public static PhpCommandLineCommand create(@NotNull final Project project) throws ExecutionException {
    final String interpreterName = PhpProjectConfigurationFacade.getInstance(project).getProjectConfiguration().getInterpreterName();
    if (interpreterName == null) {
      throw new ExecutionException(INTERPRETER_NOT_FOUND_ERROR);
    }
    // The project's manager knows the project-level interpreters as well as the application's.
    final PhpInterpreter interpreter = PhpInterpretersManagerImpl.getInstance(project).findInterpreter(interpreterName);

    if (interpreter == null) {
      throw new ExecutionException(INTERPRETER_NOT_FOUND_ERROR);
    }
    final String phpHome = interpreter.getHomePath();
    final VirtualFile binary = findPhpBinary(phpHome);
    // Converts the VFS path to a local file-system path so it can serve as the executable.
    final String path = PathUtil.getLocalPath(binary.getPath());

    PhpCommandLineCommand phpCommandLineCommand =
      create(path);
    phpCommandLineCommand.addConfigurationOptions(ContainerUtil.map(interpreter.getConfigurationOptions(), CONFIGURATION_OPTION_ADAPTER));
    return phpCommandLineCommand;
  }

  /**
   * Looks for the file named by PHP_EXECUTABLE directly inside the resolved home directory. A
   * missing directory, a missing child, or a child that is itself a directory each raise
   * ExecutionException, so a returned file is never a directory.
   */
  @NotNull
  public static VirtualFile findPhpBinary(@Nullable String phpHome) throws ExecutionException {
    VirtualFile phpBinDir = PhpRunUtil.findDirectory(phpHome);
    if (phpBinDir == null) {
      throw new ExecutionException(PhpBundle.message("validation.value.is.not.specified.or.invalid", "PHP home"));
    }
    String phpExecutableName = PhpProjectConfigurationFacade.PHP_EXECUTABLE;

    VirtualFile executable = phpBinDir.findChild(phpExecutableName);
    if (executable == null) {
      throw new ExecutionException(PhpBundle.message("validation.0.not.found.at.1", phpExecutableName, phpBinDir.getPresentableUrl()));
    }
    if (executable.isDirectory()) {
      throw new ExecutionException(PhpBundle.message("validation.0.is.not.a.directory", executable.getPresentableUrl()));
    }
    return executable;
  }

  @NotNull
  public static PhpCommandLineCommand create(@NotNull final String phpBinary) {
    return new PhpCommandLineCommand(phpBinary);
  }

  private PhpCommandLineCommand(@NotNull final String phpBinary) {
    myOptions = new ArrayList<String>();
    myScriptPath = null;
    myWorkingDirectory = null;
    myArgs = new ArrayList<String>();
    myEnvs = new HashMap<String, String>();
    myPassParentEnvs = true;
    myPhpBinary = phpBinary;
  }

  public PhpCommandLineCommand addOption(@NotNull String option) {
    myOptions.add(option);
    return this;
  }

  public PhpCommandLineCommand addShortOption(@NotNull String option) {
    myOptions.add("-" + option);
    return this;
  }

  public PhpCommandLineCommand addConfigurationOptions(@NotNull List<PhpConfigurationOption> configurationOptions) {
    for (PhpConfigurationOption configurationOption : configurationOptions) {
      addConfigurationOption(configurationOption.getName(), configurationOption.getValue());
    }
    return this;
  }

  /**
   * Blank names add nothing, and a blank value drops the '=' part. For example, name memory_limit
   * with value 256M gives -dmemory_limit=256M, and name display_errors with value " " gives
   * -ddisplay_errors.
   */
  public PhpCommandLineCommand addConfigurationOption(@NotNull String name, @NotNull String value) {
    if (!StringUtil.isEmptyOrSpaces(name)) {
      StringBuilder optionBuilder = new StringBuilder();
      optionBuilder.append("-d").append(name);
      if (!StringUtil.isEmptyOrSpaces(value)) {
        optionBuilder.append("=").append(value);
      }

      addOption(optionBuilder.toString());
    }
    return this;
  }

  public PhpCommandLineCommand setScript(@Nullable String scriptPath) {
    myScriptPath = scriptPath;
    return this;
  }

  public PhpCommandLineCommand setWorkingDirectory(@Nullable String workingDirectory) {
    myWorkingDirectory = workingDirectory;
    return this;
  }

  public PhpCommandLineCommand addArguments(@NotNull List<String> args) {
    myArgs.addAll(args);
    return this;
  }

  public PhpCommandLineCommand addArguments(@NotNull String[] args) {
    myArgs.addAll(ContainerUtil.list(args));
    return this;
  }

  public PhpCommandLineCommand addArgument(@NotNull String arg) {
    myArgs.add(arg);
    return this;
  }

  public PhpCommandLineCommand addEnv(@NotNull String name, @NotNull String value) {
    myEnvs.put(name, value);
    return this;
  }

  public PhpCommandLineCommand addEnvs(@NotNull Map<String, String> envs) {
    myEnvs.putAll(envs);
    return this;
  }

  public PhpCommandLineCommand setPassParentEnvs(boolean passParentEnvs) {
    myPassParentEnvs = passParentEnvs;
    return this;
  }

  /**
   * The working directory falls back to defaultWorkingDirectory when the setting is empty or
   * whitespace. Envs are merged into those already added, with same keys overwritten, and the
   * parent-env flag is replaced.
   */
  public PhpCommandLineCommand importCommandLineSettings(@NotNull PhpCommandLineSettings commandLineSettings,
                                                         @Nullable String defaultWorkingDirectory) {

    String workingDirectory = commandLineSettings.getWorkingDirectory();

    setWorkingDirectory(!StringUtil.isEmptyOrSpaces(workingDirectory) ? workingDirectory : defaultWorkingDirectory);
    addEnvs(commandLineSettings.getEnvs());
    setPassParentEnvs(commandLineSettings.isPassParentEnvs());
    String parameters = commandLineSettings.getParameters();

    if (StringUtil.isNotEmpty(parameters)) {
      // The parameter string is split into separate tokens and added as interpreter options, so
      // they land before the script rather than after it as script arguments.
      String[] params = ParametersList.parse(parameters);

      for (String param : params) {
        addOption(param);
      }
    }

    return this;
  }

  @NotNull
  public String getPhpBinary() {
    return myPhpBinary;
  }

  /**
   * Returns the backing list itself, as getArgs and getEnvs do, so a caller's changes alter what
   * createGeneralCommandLine builds.
   */
  @NotNull
  public List<String> getOptions() {
    return myOptions;
  }

  @Nullable
  public String getScriptPath() {
    return myScriptPath;
  }

  @Nullable
  public String getWorkingDirectory() {
    return myWorkingDirectory;
  }

  @NotNull
  public List<String> getArgs() {
    return myArgs;
  }

  @NotNull
  public Map<String, String> getEnvs() {
    return myEnvs;
  }

  public boolean isPassParentEnvs() {
    return myPassParentEnvs;
  }

  /**
   * Parameter order is options, then script, then arguments. Arguments are added only when a
   * script path is set, so without a script they are not passed.
   */
  public GeneralCommandLine createGeneralCommandLine() {
    GeneralCommandLine commandLine = new GeneralCommandLine();

    commandLine.setExePath(myPhpBinary);

    final String workingDirectory = myWorkingDirectory;
    if (workingDirectory != null) {
      commandLine.setWorkDirectory(workingDirectory);
    }
    for (String option : myOptions) {
      commandLine.addParameter(option);
    }

    final String scriptPath = myScriptPath;

    if (scriptPath != null) {
      commandLine.addParameter(scriptPath);
      commandLine.addParameters(myArgs);
    }
    // myEnvs entries are laid over the command line's environment map. The flag set next decides
    // whether the parent environment is inherited as well.
    commandLine.getEnvironment().putAll(myEnvs);

    commandLine.setPassParentEnvironment(myPassParentEnvs);

    return commandLine;
  }
}
