package com.jetbrains.php.debug.xdebug.dbgp.messages;

/**
 * Asks the engine for its status (starting, break, running, stopping, stopped); it changes nothing.
 */
public class StatusRequest extends DbgpRequest<StatusResponse> {
  public StatusRequest() {
    super(STATUS_REQUEST);
  }
}
