package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.zend.MessageId;

/**
 * Asks for the code coverage of the finished request (message 10014). It has no fields after the request id.
 */
public class GetCodeCoverageRequest extends ZendDebugRequest<GetCodeCoverageResponse> {
  @Override
  public short getMessageId() {
    return MessageId.MSG_GET_CODE_COVERAGE;
  }
}
