package com.jetbrains.php.run;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.CommandLineState;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.filters.Filter;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.config.commandLine.PhpCommandSettingsBuilder;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.PhpCommandLineCommand;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * A run configuration that runs one PHP command line (a script, the built-in web server): the
 * subclass builds the command, this class starts it and shows its output with the subclass's
 * console filters.
 */
public abstract class PhpCommandLineRunConfiguration<S> extends PhpRunConfiguration<S> implements PhpAsyncRunConfiguration {
  protected PhpCommandLineRunConfiguration(Project project, ConfigurationFactory factory, String name) {
    super(project, factory, name);
  }

  /** The command line that runs the configuration, with the environment entries added. */
  @NotNull
  protected abstract PhpCommandLineCommand createCommandLineCommand(@NotNull Map<String, String> env) throws ExecutionException;

  /** Puts what the configuration runs into a command built elsewhere (the debugger's); adds nothing by default. */
  public void fillCommandSettings(@NotNull Map<String, String> env, @NotNull PhpCommandSettings command) throws ExecutionException {
  }

  /** Filters that turn file references in the output into links; none by default. */
  protected Filter[] getConsoleMessageFilters(@NotNull Project project, @NotNull PhpPathMapper pathMapper) {
    return Filter.EMPTY_ARRAY;
  }

  /** The stored paths a rename or move of their file updates; none by default. */
  protected List<PhpRefactoringListenerRunConfiguration.PhpRefValue<String>> getPathsToUpdate() {
    return new ArrayList<>();
  }

  @Override
  public RunProfileState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment env) throws ExecutionException {
    final Project project = getProject();
    // A remote interpreter (Docker, Docker Compose, SSH) gets the command built for it, run by its remote process runner.
    PhpInterpreter interpreter = PhpProjectConfigurationFacade.getInstance(project).getInterpreter();
    final PhpCommandSettings remoteCommand = interpreter != null && interpreter.isRemote()
                                             ? PhpCommandSettingsBuilder.create(project, interpreter, false) : null;
    if (remoteCommand != null) fillCommandSettings(new HashMap<>(), remoteCommand);
    final GeneralCommandLine commandLine = remoteCommand == null ? createCommandLineCommand(new HashMap<>()).createGeneralCommandLine() : null;
    CommandLineState state = new CommandLineState(env) {
      @Override
      protected ProcessHandler startProcess() throws ExecutionException {
        return remoteCommand != null ? createProcessHandler(project, remoteCommand) : new OSProcessHandler(commandLine);
      }
    };
    state.addConsoleFilters(getConsoleMessageFilters(project, PhpPathMapper.create(project)));
    return state;
  }
}
