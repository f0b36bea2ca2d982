// Stand-in for the IDE platform's ProcessTerminatedListener: reports a process's exit in its console.
package com.intellij.execution.process;

import com.intellij.openapi.project.Project;

public final class ProcessTerminatedListener {
  private ProcessTerminatedListener() {
  }

  // No console or status bar without a running host, so there is nothing to report to.
  public static void attach(ProcessHandler processHandler) {
  }

  public static void attach(ProcessHandler processHandler, Project project) {
  }
}
