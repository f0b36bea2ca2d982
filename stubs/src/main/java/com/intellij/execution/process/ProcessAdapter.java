// Stand-in for the IDE platform's ProcessAdapter: a process listener with empty methods.
package com.intellij.execution.process;

import com.intellij.openapi.util.Key;

public abstract class ProcessAdapter implements ProcessListener {
  public void onTextAvailable(ProcessEvent event, Key outputType) {
  }

  public void processTerminated(ProcessEvent event) {
  }

  public void processWillTerminate(ProcessEvent event, boolean willBeDestroyed) {
  }
}
