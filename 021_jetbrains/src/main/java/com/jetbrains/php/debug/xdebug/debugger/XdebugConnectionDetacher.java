/*
 * Lets a debugged script run on after detaching by driving an Xdebug connection with run requests.
 * start sends the first run, and each reply goes to a fresh MyStatusResponseHandler. That handler
 * sends a stop when the status is STOPPING and another run for any other status; an error reply
 * also leads to another run.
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
   * No handlers are registered here; each reply goes to the handler passed along with its own
   * send.
   */
  @Override
  protected void registerHandlers() {
  }

  @Override
  protected void start() {
    ((XdebugConnection)getConnection()).send(new RunRequest(), new MyStatusResponseHandler());
  }

  private class MyStatusResponseHandler extends DbgpResponseHandler<StatusResponse> {

    private MyStatusResponseHandler() {
    }

    @Override
    public void onSuccessResponse(@NotNull StatusResponse message) {
      // Every successful reply triggers exactly one new request with a new handler, so the
      // exchange continues for as long as replies keep arriving.
      switch (message.getStatus()) {
        case STOPPING:
          ((XdebugConnection)XdebugConnectionDetacher.this.getConnection()).send(new StopRequest(), new MyStatusResponseHandler());
          break;
        default:
          ((XdebugConnection)XdebugConnectionDetacher.this.getConnection()).send(new RunRequest(), new MyStatusResponseHandler());
      }
    }

    @Override
    public void onErrorResponse(@NotNull ErrorResponse errorResponse) {
      ((XdebugConnection)XdebugConnectionDetacher.this.getConnection()).send(new RunRequest(), new MyStatusResponseHandler());
    }
  }
}
