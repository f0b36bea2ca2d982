package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.zend.MessageId;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Removes the breakpoint with the id the debugger gave when it was added (message 22). The breakpointId follows the request id as a 4-byte int.
 */
public class DeleteBreakpointRequest extends ZendDebugRequest<DeleteBreakpointResponse> {
  private final int myBreakpointId;

  public DeleteBreakpointRequest(int breakpointId) {
    myBreakpointId = breakpointId;
  }

  @Override
  public short getMessageId() {
    return MessageId.MSG_DEL_BREAKPOINT;
  }

  @Override
  public void serialize(DataOutputStream out) throws IOException {
    super.serialize(out);
    out.writeInt(myBreakpointId);
  }

  @Override
  protected void appendParameters(Map<String, String> parameters) {
    super.appendParameters(parameters);
    appendParameters(parameters, "breakpointid", myBreakpointId);
  }
}
