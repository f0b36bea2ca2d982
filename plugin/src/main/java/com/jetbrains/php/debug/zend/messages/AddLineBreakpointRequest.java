/*
 * Builds the request that adds a breakpoint at a file and line. The parent writes its own fields
 * first, then the file name and line number follow. The same two values are also added to the
 * parameter map that describes the request.
 */
package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.zend.ZendDebugUtil;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class AddLineBreakpointRequest extends AddBreakpointRequest {

  public static final int ANY_LINE = -1;
  private final String myFilename;
  private final int myLineNumber;

  /**
   * Passes the caller's lifetime to the parent together with a fixed first value; the two-argument
   * constructor differs only in using a fixed lifetime.
   */
  public AddLineBreakpointRequest(@NotNull String filename, int lineNumber, short lifetime) {
    super((short) 1, lifetime);
    myFilename = filename;
    myLineNumber = lineNumber;
  }

  public AddLineBreakpointRequest(@NotNull String filename, int lineNumber) {
    super((short) 1, (short) 2);
    myFilename = filename;
    myLineNumber = lineNumber;
  }

  @Override
  public short getMessageId() {
    return 21;
  }

  @Override
  public void serialize(DataOutputStream out) throws IOException {
    // The parent's fields must go out first so that the file name and line follow them in the
    // order the reader expects.
    super.serialize(out);
    ZendDebugUtil.writeString(out, myFilename);
    out.writeInt(myLineNumber);
  }

  @Override
  protected void appendParameters(Map<String, String> parameters) {
    super.appendParameters(parameters);
    appendParameters(parameters, "filename", myFilename);
    appendParameters(parameters, "linenumber", myLineNumber);
  }

}
