/*
 * Builds the phpdbg "frame" command that switches the current stack frame to the given depth.
 */
package com.jetbrains.php.debug.phpdbg.messages.requests;

import java.io.IOException;
import java.io.Writer;

public class PhpdbgChangeFrameRequest extends PhpdbgRequest<PhpdbgChangeFrameResponse> {
  private int myFrameDepth;

  public PhpdbgChangeFrameRequest(final int depth) {
    super("frame");
    myFrameDepth = depth;
  }

  @Override
  public void serializeArguments(Writer out) throws IOException {
    // Depth 2 with request id 7 gives " 2 -r 7"; the depth is written before the base flag.
    out.write(" " + myFrameDepth);
    super.serializeArguments(out);
  }

  @Override
  public String toString() {
    return super.toString() + " " + myFrameDepth;
  }
}
