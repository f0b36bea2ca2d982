/*
 * Adds only the exception type and the class parameter. The command itself comes from the
 * BreakpointSetRequest constructor, which runs implicitly.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import org.jetbrains.annotations.NotNull;

/**
 * breakpoint_set -t exception -x <class_name>
 */
public class ExceptionBreakpointSetRequest extends BreakpointSetRequest {
  public ExceptionBreakpointSetRequest(@NotNull String exception) {
    addParameter("t", "exception");
    addParameter("x", exception);
  }
}
