/*
 * Builds the phpdbg "break del" command that removes one breakpoint by its id, with the reply
 * parsed as a breakpoint-remove response.
 */
package com.jetbrains.php.debug.phpdbg.messages.requests;

import java.io.IOException;
import java.io.Writer;

import org.jetbrains.annotations.NotNull;

public class PhpdbgBreakpointRemoveRequest extends PhpdbgRequest<PhpdbgBreakpointRemoveResponse> {
  private final String myBreakpointId;

  public PhpdbgBreakpointRemoveRequest(@NotNull final String breakpointId) {
    super("break del");
    myBreakpointId = breakpointId;
  }

  @Override
  public void serializeArguments(Writer out) throws IOException {
    // The id is written before the base request-id flag, so id "3" with request id 7 gives the
    // arguments " 3 -r 7".
    out.write(" " + myBreakpointId);
    super.serializeArguments(out);
  }

  @Override
  public String toString() {
    return super.toString() + " " + myBreakpointId;
  }
}
