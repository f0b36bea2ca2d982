/*
 * Sets a line breakpoint on a remote file, optionally with a condition sent as the command data.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import org.jetbrains.annotations.NotNull;

public class LineBreakpointSetRequest extends BreakpointSetRequest {
  public LineBreakpointSetRequest(@NotNull final String remoteFileUrl, final int line) {
    super();
    addParameter("t", "line");
    addParameter("f", remoteFileUrl);
    addParameter("n", line + 1);
  }

  public LineBreakpointSetRequest(@NotNull final String remoteFileUrl, final int line, @NotNull final String condition,
                                  @NotNull final String conditionEncoding) {
    this(remoteFileUrl, line);
    setData(condition, conditionEncoding);
  }
}
