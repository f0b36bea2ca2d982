/*
 * Builds the phpdbg "break" command that sets a breakpoint at a file and line, with the reply
 * parsed as a breakpoint-set response.
 */
package com.jetbrains.php.debug.phpdbg.messages.requests;

import java.io.IOException;
import java.io.Writer;

import org.jetbrains.annotations.NotNull;

public class PhpdbgBreakpointSetRequest extends PhpdbgRequest<PhpdbgBreakpointSetResponse> {
  private final String myFile;
  private final int myLine;

  public PhpdbgBreakpointSetRequest(@NotNull final String file, final int line) {
    super("break");
    myFile = file;
    myLine = line;
  }

  @Override
  public void serializeArguments(Writer out) throws IOException {
    out.write(" " + myFile + ":" + myLine);
    super.serializeArguments(out);
  }

  @Override
  public String toString() {
    return super.toString() + " " + myFile + ":" + myLine;
  }
}
