// Stand-in for the IDE platform's ProcessTerminatedListener: reports a process's exit in its console.
package com.intellij.execution.process;

import com.intellij.openapi.project.Project;

public final class ProcessTerminatedListener extends ProcessAdapter {
  private ProcessTerminatedListener() {
  }

  /** Once the process ends, prints its exit code to the consoles that show its output; attached once per process. */
  public static void attach(ProcessHandler processHandler) {
    for (ProcessAdapter listener : processHandler.myListeners) if (listener instanceof ProcessTerminatedListener) return;
    processHandler.addProcessListener(new ProcessTerminatedListener());
  }

  // No status bar without a running host: the project's is not told.
  public static void attach(ProcessHandler processHandler, Project project) {
    attach(processHandler);
  }

  @Override
  public void processTerminated(ProcessEvent event) {
    event.getProcessHandler().notifyTextAvailable("\nProcess finished with exit code " + event.getExitCode() + "\n", ProcessOutputTypes.SYSTEM);
  }
}
