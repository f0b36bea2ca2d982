package com.jetbrains.php.debug.xdebug.dbgp.messages;

/**
 * Asks which variable contexts exist at a given stack depth, where 0 is the current frame.
 */
public class ContextNamesRequest extends DbgpRequest<ContextNamesResponse> {
  /** Asks for the contexts of the current frame. */
  public ContextNamesRequest() {
    super(CONTEXT_NAMES_REQUEST);
  }

  public ContextNamesRequest(int stackDepth) {
    super(CONTEXT_NAMES_REQUEST);
    addParameter(PARAMETER_DEPTH, stackDepth);
  }
}
