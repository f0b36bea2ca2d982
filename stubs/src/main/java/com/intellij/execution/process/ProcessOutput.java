// Stand-in for the IDE platform's ProcessOutput: what a finished process wrote, and its exit code.
package com.intellij.execution.process;

import com.intellij.openapi.diagnostic.Logger;

public class ProcessOutput {
  private final StringBuilder myStdout;
  private final StringBuilder myStderr;
  private int myExitCode;
  private boolean myCancelled;

  public ProcessOutput() {
    this("", "", -1);
  }

  public ProcessOutput(String stdout, String stderr, int exitCode) {
    myStdout = new StringBuilder(stdout);
    myStderr = new StringBuilder(stderr);
    myExitCode = exitCode;
  }

  public void appendStdout(String text) {
    myStdout.append(text);
  }

  public void appendStderr(String text) {
    myStderr.append(text);
  }

  public void setExitCode(int exitCode) {
    myExitCode = exitCode;
  }

  public void setCancelled() {
    myCancelled = true;
  }

  public boolean isCancelled() {
    return myCancelled;
  }

  public String getStdout() {
    return myStdout.toString();
  }

  public String getStderr() {
    return myStderr.toString();
  }

  public int getExitCode() {
    return myExitCode;
  }

  /**
   * Only the exit code decides success in this stub, and the cancelled flag is not consulted; the
   * platform's version also treats a run that timed out as failed.
   */
  public boolean checkSuccess(Logger logger) {
    if (myExitCode == 0) return true;
    logger.info("process finished with exit code " + myExitCode + ": " + myStderr);
    return false;
  }
}
