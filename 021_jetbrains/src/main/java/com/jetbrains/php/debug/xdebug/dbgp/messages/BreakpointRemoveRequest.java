/*
 * Builds a breakpoint_remove command whose -d option carries the id of the breakpoint to delete.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import org.jetbrains.annotations.NotNull;

public class BreakpointRemoveRequest extends DbgpRequest<BreakpointRemoveResponse> {
  public BreakpointRemoveRequest(@NotNull final String breakpointId) {
    super(BREAKPOINT_REMOVE_REQUEST);
    addParameter(PARAMETER_BREAKPOINT_ID, breakpointId);
  }
}
