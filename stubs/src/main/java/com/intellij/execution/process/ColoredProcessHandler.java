// Stand-in for the IDE platform's ColoredProcessHandler: runs a command line and tells its
// listeners when it ends (output colours are not kept).
package com.intellij.execution.process;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;

public class ColoredProcessHandler extends ProcessHandler {
  private final Process myProcess;

  public ColoredProcessHandler(GeneralCommandLine commandLine) throws ExecutionException {
    myProcess = commandLine.createProcess();
  }

  @Override
  public void startNotify() {
    myProcess.onExit().thenAccept(p -> notifyProcessTerminated(p.exitValue()));
  }
}
