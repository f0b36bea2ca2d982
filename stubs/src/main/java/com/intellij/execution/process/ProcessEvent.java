// Stand-in for the IDE platform's ProcessEvent: what a process listener is told.
package com.intellij.execution.process;

public class ProcessEvent {
  private final ProcessHandler myHandler;
  private final int myExitCode;

  public ProcessEvent(ProcessHandler handler, int exitCode) {
    myHandler = handler;
    myExitCode = exitCode;
  }

  public ProcessHandler getProcessHandler() {
    return myHandler;
  }

  public int getExitCode() {
    return myExitCode;
  }
}
