package com.jetbrains.php.debug.xdebug.dbgp.messages;

/**
 * Steps to the next statement, into a called function. The engine answers with its new status.
 */
public class StepIntoRequest extends DbgpRequest<StatusResponse> {
  public StepIntoRequest() {
    super(STEP_INTO_REQUEST);
  }
}
