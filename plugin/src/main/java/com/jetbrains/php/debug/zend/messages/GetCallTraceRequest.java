package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.zend.MessageId;

/**
 * Asks for the profiler's call trace (message 10013). It has no fields after the request id.
 */
public class GetCallTraceRequest extends ZendDebugRequest<GetCallTraceResponse> {
  @Override
  public short getMessageId() {
    return MessageId.MSG_GET_CALL_TRACE;
  }
}
