// Stand-in for the IDE platform's OSProcessUtil: ends a process with the processes it started.
package com.intellij.execution.process;

public final class OSProcessUtil {
  private OSProcessUtil() {
  }

  public static boolean killProcessTree(Process process) {
    return OSProcessManager.getInstance().killProcessTree(process);
  }
}
