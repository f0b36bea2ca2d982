// Stand-in for the IDE platform's DefaultDebugProcessHandler: a process handler with no OS process behind it.
package com.intellij.xdebugger;

import com.intellij.execution.process.ProcessHandler;

public class DefaultDebugProcessHandler extends ProcessHandler {
  @Override
  public void startNotify() {
  }

  @Override
  public void destroyProcess() {
    if (!isProcessTerminated()) notifyProcessTerminated(0);
  }
}
