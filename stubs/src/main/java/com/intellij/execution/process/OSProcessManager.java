// Stand-in for the IDE platform's OSProcessManager: ends a process with the processes it started.
package com.intellij.execution.process;

import org.jetbrains.annotations.NotNull;

public class OSProcessManager {
  private static final OSProcessManager INSTANCE = new OSProcessManager();

  public static OSProcessManager getInstance() {
    return INSTANCE;
  }

  /** Destroys the process's descendants, then the process; true when it is no longer alive. */
  public boolean killProcessTree(@NotNull Process process) {
    process.descendants().forEach(ProcessHandle::destroyForcibly);
    process.destroyForcibly();
    return !process.isAlive();
  }
}
