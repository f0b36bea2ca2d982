// Stand-in for the IDE platform's RunCanceledByUserException: the user stopped a run.
package com.intellij.execution;

public class RunCanceledByUserException extends ExecutionException {
  public RunCanceledByUserException() {
    super("Cancelled by user");
  }
}
