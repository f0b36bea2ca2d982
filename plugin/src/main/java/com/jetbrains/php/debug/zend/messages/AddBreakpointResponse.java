package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.zend.MessageId;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Map;

/**
 * The answer to adding a breakpoint; on success it carries the id the debugger gave the breakpoint, which removing it takes. The field follows the request id and the status.
 */
public class AddBreakpointResponse extends ZendDebugResponse {
  private int myBreakpointId;

  @Override
  public short getMessageId() {
    return MessageId.MSG_ADD_BREAKPOINT_R;
  }

  @Override
  public ZendDebugResponse deserialize(DataInputStream in) throws IOException {
    super.deserialize(in);
    myBreakpointId = in.readInt();
    return this;
  }

  public int getBreakpointId() {
    return myBreakpointId;
  }

  @Override
  protected void appendParameters(Map<String, String> parameters) {
    super.appendParameters(parameters);
    appendParameters(parameters, "breakpointid", myBreakpointId);
  }
}
