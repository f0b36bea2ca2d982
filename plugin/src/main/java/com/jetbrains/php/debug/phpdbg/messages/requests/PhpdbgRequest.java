/*
 * Base of the phpdbg commands here. It passes the command name to the output message and holds a
 * request id and an optional timeout with its callback. Subclasses write their own arguments and
 * call serializeArguments here to add the request-id flag.
 */
package com.jetbrains.php.debug.phpdbg.messages.requests;

import com.jetbrains.php.debug.connection.Request;
import com.jetbrains.php.debug.phpdbg.messages.PhpdbgOutputMessage;

import java.io.IOException;
import java.io.Writer;

import org.jetbrains.annotations.NotNull;

public abstract class PhpdbgRequest<R extends PhpdbgResponse> extends PhpdbgOutputMessage implements Request<R> {
  protected int myRequestId;
  /**
   * -1 means no timeout has been set; setTimeout stores the limit and its callback together.
   */
  private int myTimeout = -1;
  private Runnable myOnTimeout;

  public PhpdbgRequest(@NotNull final String name) {
    super(name);
  }

  @Override
  public int getRequestId() {
    return myRequestId;
  }

  @Override
  public void setRequestId(final int requestId) {
    this.myRequestId = requestId;
  }

  @Override
  public int getTimeout() {
    return myTimeout;
  }

  @Override
  public Runnable getOnTimeout() {
    return myOnTimeout;
  }


  @Override
  public void setTimeout(final int timeout, @NotNull final Runnable onTimeout) {
    myTimeout = timeout;
    myOnTimeout = onTimeout;
  }

  @Override
  public void serializeArguments(final Writer out) throws IOException {
    // An id of 0 or below writes nothing, so a request with no assigned id is sent without a -r
    // flag; id 7 adds " -r 7".
    if (myRequestId > 0) {
      out.write(" -r " + myRequestId);
    }
  }

  @Override
  public String toString() {
    return super.toString() + (myRequestId > 0 ? " -r " + myRequestId : "");
  }
}
