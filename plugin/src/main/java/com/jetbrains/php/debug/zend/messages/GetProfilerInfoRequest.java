package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.zend.MessageId;

/**
 * Asks for the profiler totals of the finished request (message 10011). It has no fields after the request id.
 */
public class GetProfilerInfoRequest extends ZendDebugRequest<GetProfilerInfoResponse> {
  @Override
  public short getMessageId() {
    return MessageId.MSG_GET_PROFILER_INFO;
  }
}
