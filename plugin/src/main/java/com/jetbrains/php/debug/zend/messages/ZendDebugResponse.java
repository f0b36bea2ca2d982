/*
 * Base for Zend Debugger responses; deserialize fills the request id and status from the stream
 * and returns this for chaining.
 */
package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.connection.Response;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Map;

public abstract class ZendDebugResponse extends ZendDebugInputMessage implements Response {

  protected int myRequestId;
  protected int myStatus;

  public ZendDebugResponse deserialize(DataInputStream stream) throws IOException {
    // Reads two big-endian ints in this order; the message id is not read here.
    myRequestId = stream.readInt();
    myStatus = stream.readInt();
    return this;
  }

  public final int getRequestId() {
    return myRequestId;
  }

  public final int getStatus() {
    return myStatus;
  }

  protected void appendParameters(Map<String, String> parameters) {
    super.appendParameters(parameters);
    appendParameters(parameters, REQUEST_ID, myRequestId);
    appendParameters(parameters, STATUS, myStatus);
  }

  @Override
  public boolean isSuccessResponse() {
    // A status of -1 marks failure; any other value, including 0, counts as success.
    return myStatus != -1;
  }
}
