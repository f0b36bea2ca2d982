package com.jetbrains.php.debug.xdebug.dbgp.messages;

/**
 * Asks for all frames of the current call stack, innermost first.
 */
public class StackGetRequest extends DbgpRequest<StackGetResponse> {
  public StackGetRequest() {
    super(GET_STACK_REQUEST);
  }
}
