package com.jetbrains.php.debug.xdebug.dbgp.messages;

/**
 * Ends the script at once. The engine answers with its new status.
 */
public class StopRequest extends DbgpRequest<StatusResponse> {
  public StopRequest() {
    super(STOP_REQUEST);
  }
}
