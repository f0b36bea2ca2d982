package com.jetbrains.php.debug.connection;

import org.jetbrains.annotations.NotNull;

/**
 * A message that the engine answers with a response of type R. The connection numbers each request
 * as it sends it and, when a timeout is set, runs the timeout action if no answer comes in time.
 */
public interface Request<R extends Response> extends OutputMessage {
  int getRequestId();

  void setRequestId(int requestId);

  /**
   * The time to wait for the answer, in milliseconds; not positive for no timeout.
   */
  int getTimeout();

  Runnable getOnTimeout();

  void setTimeout(int timeout, @NotNull Runnable onTimeout);
}
