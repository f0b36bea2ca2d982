// Stand-in for the IDE platform's DefaultExecutionResult: holds a run's console, process and actions.
package com.intellij.execution;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.ui.ExecutionConsole;
import com.intellij.openapi.actionSystem.AnAction;

public class DefaultExecutionResult implements ExecutionResult {
  private final ExecutionConsole myConsole;
  private final ProcessHandler myProcessHandler;
  private final AnAction[] myActions;
  private AnAction[] myRestartActions = new AnAction[0];

  public DefaultExecutionResult(ProcessHandler processHandler) {
    this(null, processHandler);
  }

  public DefaultExecutionResult(ExecutionConsole console, ProcessHandler processHandler, AnAction... actions) {
    myConsole = console;
    myProcessHandler = processHandler;
    myActions = actions;
  }

  @Override
  public ExecutionConsole getExecutionConsole() {
    return myConsole;
  }

  @Override
  public ProcessHandler getProcessHandler() {
    return myProcessHandler;
  }

  @Override
  public AnAction[] getActions() {
    return myActions;
  }

  public void setRestartActions(AnAction... restartActions) {
    myRestartActions = restartActions;
  }

  public AnAction[] getRestartActions() {
    return myRestartActions;
  }
}
