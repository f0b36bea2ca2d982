// Stand-in for the IDE platform's BaseProcessHandler: a process handler over a started OS process.
package com.intellij.execution.process;

public abstract class BaseProcessHandler extends ProcessHandler {
  public abstract Process getProcess();
}
