/*
 * Detaches from an Xdebug session by letting the script run on rather than keeping it paused. It
 * sends a run request. Each status reply then picks the next step: a stopping engine gets a stop
 * request, a stopped one gets nothing, and any other status gets another run. An error reply is
 * answered with another run. Each request is sent with a new handler, so the exchange goes on as a
 * chain of single request and reply pairs until a stopped status ends it.
 */
package com.jetbrains.php.debug.xdebug.debugger;

import com.jetbrains.php.debug.connection.PhpDebugConnectionDetacher;
import com.jetbrains.php.debug.xdebug.connection.XdebugConnection;
import com.jetbrains.php.debug.xdebug.dbgp.messages.ErrorResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.RunRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.StatusResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.StopRequest;
import com.jetbrains.php.debug.xdebug.handlers.DbgpResponseHandler;

import org.jetbrains.annotations.NotNull;

public class XdebugConnectionDetacher extends PhpDebugConnectionDetacher<XdebugConnection> {
  public XdebugConnectionDetacher(XdebugConnection connection) {
    super(connection);
  }

  /**
   * Left empty because replies are handled by the per-request handler passed to send.
   */
  @Override
  protected void registerHandlers() {
  }

  @Override
  protected void start() {
    getConnection().send(new RunRequest(), new MyStatusResponseHandler());
  }

  private class MyStatusResponseHandler extends DbgpResponseHandler<StatusResponse> {
    @Override
    public void onSuccessResponse(@NotNull StatusResponse message) {
      switch (message.getStatus()) {
        case STOPPING:
          getConnection().send(new StopRequest(), new MyStatusResponseHandler());
          break;
        // The session has already finished, so nothing more is sent.
        case STOPPED:
          break;
        default:
          getConnection().send(new RunRequest(), new MyStatusResponseHandler());
          break;
      }
    }

    @Override
    public void onErrorResponse(@NotNull ErrorResponse errorResponse) {
      getConnection().send(new RunRequest(), new MyStatusResponseHandler());
    }
  }
}
