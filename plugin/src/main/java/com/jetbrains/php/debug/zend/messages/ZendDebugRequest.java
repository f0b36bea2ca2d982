/*
 * Base for Zend Debugger requests that carry a request id, written after the message id on the
 * wire, plus an optional timeout with a callback to run.
 */
package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.connection.Request;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public abstract class ZendDebugRequest<R extends ZendDebugResponse> extends ZendDebugOutputMessage implements Request<R> {

  protected int myRequestId;
  /**
   * Stays -1, with no callback, until setTimeout is called.
   */
  private int myTimeout = -1;
  private Runnable myOnTimeout;


  public final int getRequestId() {
    return myRequestId;
  }

  public final void setRequestId(int requestId) {
    myRequestId = requestId;
  }

  public void serialize(DataOutputStream output) throws IOException {
    // Big-endian: two bytes of message id, then four bytes of request id.
    output.writeShort(getMessageId());
    output.writeInt(getRequestId());
  }

  public int getTimeout() {
    return myTimeout;
  }

  public Runnable getOnTimeout() {
    return myOnTimeout;
  }

  public void setTimeout(int timeout, @NotNull Runnable onTimeout) {
    myTimeout = timeout;
    myOnTimeout = onTimeout;
  }


  protected void appendParameters(Map<String, String> parameters) {
    // Writes message_id and request_id itself instead of calling super.
    appendParameters(parameters, MESSAGE_ID, getMessageId());
    appendParameters(parameters, REQUEST_ID, getRequestId());
  }
}
