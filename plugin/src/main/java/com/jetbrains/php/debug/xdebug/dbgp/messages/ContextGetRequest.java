package com.jetbrains.php.debug.xdebug.dbgp.messages;

/**
 * Asks for the variables of one context (locals, superglobals, ...) in the frame at the given
 * stack depth.
 */
public class ContextGetRequest extends DbgpRequest<ContextGetResponse> {
  public ContextGetRequest(final int depth, final int contextId) {
    super(CONTEXT_GET_REQUEST);
    addParameter(PARAMETER_DEPTH, depth);
    addParameter(PARAMETER_CONTEXT_ID, contextId);
  }
}
