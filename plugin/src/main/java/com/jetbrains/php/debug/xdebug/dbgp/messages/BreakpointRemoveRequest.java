/*
 * Builds a breakpoint_remove command that carries the breakpoint's id under the d option.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import org.jetbrains.annotations.NotNull;

public class BreakpointRemoveRequest extends DbgpRequest<BreakpointRemoveResponse> {
  public BreakpointRemoveRequest(@NotNull String breakpointId) {
    super(BREAKPOINT_REMOVE_REQUEST);
    addParameter(PARAMETER_BREAKPOINT_ID, breakpointId);
  }
}
