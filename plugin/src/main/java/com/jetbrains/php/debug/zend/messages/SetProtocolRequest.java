package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.zend.MessageId;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Asks the debugger to speak the given protocol version (message 10000). The protocolId follows the request id as a 4-byte int.
 */
public class SetProtocolRequest extends ZendDebugRequest<SetProtocolResponse> {
  private final int myProtocolId;

  public SetProtocolRequest(int protocolId) {
    myProtocolId = protocolId;
  }

  @Override
  public short getMessageId() {
    return MessageId.MSG_SET_PROTOCOL;
  }

  @Override
  public void serialize(DataOutputStream out) throws IOException {
    super.serialize(out);
    out.writeInt(myProtocolId);
  }

  @Override
  protected void appendParameters(Map<String, String> parameters) {
    super.appendParameters(parameters);
    appendParameters(parameters, "protocolid", myProtocolId);
  }
}
