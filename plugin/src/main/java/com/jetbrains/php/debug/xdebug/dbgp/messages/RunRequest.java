package com.jetbrains.php.debug.xdebug.dbgp.messages;

/**
 * Continues the script until the next breakpoint or its end. The engine answers with its new status.
 */
public class RunRequest extends DbgpRequest<StatusResponse> {
  public RunRequest() {
    super(RUN_REQUEST);
  }
}
