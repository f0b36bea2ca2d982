// Stand-in for the IDE platform's CommandLineState: a run state that starts a process and shows it in a console.
package com.intellij.execution.configurations;

import com.intellij.execution.DefaultExecutionResult;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.filters.Filter;
import com.intellij.execution.filters.TextConsoleBuilder;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class CommandLineState implements RunProfileState {
  private final ExecutionEnvironment myEnvironment;
  private final List<Filter> myFilters = new ArrayList<>();
  private TextConsoleBuilder myConsoleBuilder;

  protected CommandLineState(ExecutionEnvironment environment) {
    myEnvironment = environment;
  }

  public ExecutionEnvironment getEnvironment() {
    return myEnvironment;
  }

  public RunnerSettings getRunnerSettings() {
    return myEnvironment == null ? null : myEnvironment.getRunnerSettings();
  }

  /**
   * Filters here reach only the fallback console that createConsole builds. The IDE's version
   * passes them straight to the current console builder, so filters added alongside
   * setConsoleBuilder are dropped here.
   */
  public void addConsoleFilters(Filter... filters) {
    myFilters.addAll(Arrays.asList(filters));
  }

  public void setConsoleBuilder(TextConsoleBuilder consoleBuilder) {
    myConsoleBuilder = consoleBuilder;
  }

  public TextConsoleBuilder getConsoleBuilder() {
    return myConsoleBuilder;
  }

  public List<Filter> getConsoleFilters() {
    return myFilters;
  }

  protected abstract ProcessHandler startProcess() throws ExecutionException;

  @Override
  public ExecutionResult execute(Executor executor, ProgramRunner<?> runner) throws ExecutionException {
    ProcessHandler processHandler = startProcess();
    com.intellij.execution.ui.ConsoleView console = createConsole(executor);
    if (console != null) console.attachToProcess(processHandler);
    // The result carries no console actions here; the IDE's version also adds those that
    // createActions gives.
    return new DefaultExecutionResult(console, processHandler);
  }

  /** The console the run's output goes to: from the console builder set, else a plain one with the state's filters. */
  protected com.intellij.execution.ui.ConsoleView createConsole(Executor executor) throws ExecutionException {
    TextConsoleBuilder builder = myConsoleBuilder;
    if (builder == null) {
      builder = com.intellij.execution.filters.TextConsoleBuilderFactory.getInstance().createBuilder(myEnvironment.getProject());
      builder.filters(myFilters);
    }
    return builder.getConsole();
  }
}
