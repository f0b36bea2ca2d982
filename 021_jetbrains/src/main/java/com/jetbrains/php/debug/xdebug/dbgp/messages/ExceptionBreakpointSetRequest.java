/*
 * Builds a breakpoint-set request with parameters t=exception and x set to the given exception
 * name, so the debugger breaks when that exception occurs.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import org.jetbrains.annotations.NotNull;

public class ExceptionBreakpointSetRequest extends BreakpointSetRequest {
  public ExceptionBreakpointSetRequest(@NotNull final String exception) {
    super();

    addParameter("t", "exception");
    addParameter("x", exception);
  }
}
