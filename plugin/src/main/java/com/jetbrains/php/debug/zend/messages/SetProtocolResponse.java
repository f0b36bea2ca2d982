package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.zend.MessageId;

/**
 * The answer to a protocol request. The field read as the status is the protocol version the
 * debugger agreed to; -1 means it speaks none of the asked-for ones.
 */
public class SetProtocolResponse extends ZendDebugResponse {
  @Override
  public short getMessageId() {
    return MessageId.MSG_SET_PROTOCOL_R;
  }

  public int getProtocolId() {
    return myStatus;
  }
}
