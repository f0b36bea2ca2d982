package com.jetbrains.php.debug.xdebug.dbgp.messages;

/**
 * Runs until the current function returns. The engine answers with its new status.
 */
public class StepOutRequest extends DbgpRequest<StatusResponse> {
  public StepOutRequest() {
    super(STEP_OUT_REQUEST);
  }
}
