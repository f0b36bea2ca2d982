package com.jetbrains.php.debug.xdebug.debugger;

import com.jetbrains.php.debug.connection.PhpDebugConnectionDetacher;
import com.jetbrains.php.debug.connection.Request;
import com.jetbrains.php.debug.xdebug.connection.XdebugConnection;
import com.jetbrains.php.debug.xdebug.dbgp.messages.DbgpStatus;
import com.jetbrains.php.debug.xdebug.dbgp.messages.ErrorResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.RunRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.StatusResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.StopRequest;
import com.jetbrains.php.debug.xdebug.handlers.DbgpResponseHandler;

import org.jetbrains.annotations.NotNull;

/**
 * Detaches from an Xdebug session by resuming the script until it reaches the stopping state, then
 * ending it.
 */
public class XdebugConnectionDetacher extends PhpDebugConnectionDetacher<XdebugConnection> {

  public XdebugConnectionDetacher(final XdebugConnection connection) {
    super(connection);
  }

  @Override
  protected void registerHandlers() {

  }

  @Override
  protected void start() {
    // Registers a handler per request; each response triggers the next request, so the chain ends
    // when the session reports STOPPED or a response stops arriving.
    getConnection().send(new RunRequest(), new MyStatusResponseHandler());
  }

  private class MyStatusResponseHandler extends DbgpResponseHandler<StatusResponse> {
    @Override
    public void onSuccessResponse(@NotNull StatusResponse response) {
      // The session has already finished, so nothing more is sent.
      if (response.getStatus() == DbgpStatus.STOPPED) return;
      // Keeps resuming while the script runs; once DBGp reports STOPPING, a stop request ends the
      // session instead of another run.
      Request<StatusResponse> request = response.getStatus() != DbgpStatus.STOPPING ? new RunRequest() : new StopRequest();
      getConnection().send(request, new MyStatusResponseHandler());
    }

    @Override
    public void onErrorResponse(@NotNull ErrorResponse errorResponse) {
      // An error is treated like a non-stopping status, so the script is resumed again rather than
      // left paused.
      getConnection().send(new RunRequest(), new MyStatusResponseHandler());
    }
  }
}
