package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.zend.MessageId;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Adds a breakpoint (message 21). After the request id come the breakpoint type (1: a file line,
 * 2: a condition) and its lifetime, both as 2-byte values; the subclasses write the fields of their
 * type after them.
 */
public abstract class AddBreakpointRequest extends ZendDebugRequest<AddBreakpointResponse> {
  private final short myType;
  private final short myLifetime;

  protected AddBreakpointRequest(short type, short lifetime) {
    myType = type;
    myLifetime = lifetime;
  }

  @Override
  public short getMessageId() {
    return MessageId.MSG_ADD_BREAKPOINT;
  }

  @Override
  public void serialize(DataOutputStream out) throws IOException {
    super.serialize(out);
    out.writeShort(myType);
    out.writeShort(myLifetime);
  }

  @Override
  protected void appendParameters(Map<String, String> parameters) {
    super.appendParameters(parameters);
    appendParameters(parameters, "type", myType);
    appendParameters(parameters, "lifetime", myLifetime);
  }
}
