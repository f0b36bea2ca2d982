package com.jetbrains.php.debug.xdebug.dbgp.messages;

/**
 * Steps to the next statement of the current function. The engine answers with its new status.
 */
public class StepOverRequest extends DbgpRequest<StatusResponse> {
  public StepOverRequest() {
    super(STEP_OVER_REQUEST);
  }
}
