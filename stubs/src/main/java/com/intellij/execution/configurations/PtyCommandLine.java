// Stand-in for the IDE platform's PtyCommandLine: a command line meant for a pseudo-terminal (run
// as a plain process here).
package com.intellij.execution.configurations;

public class PtyCommandLine extends GeneralCommandLine {
  /** Whether commands run in a pseudo-terminal; never here. */
  public static boolean isEnabled() {
    return false;
  }
}
