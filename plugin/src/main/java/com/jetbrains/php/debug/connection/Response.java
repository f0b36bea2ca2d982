package com.jetbrains.php.debug.connection;

/**
 * The engine's answer to a request, matched to it by the request id.
 */
public interface Response extends InputMessage {
  int getRequestId();

  /**
   * Whether the request succeeded; the connection passes a failed response to the error branch of
   * the request's handler.
   */
  boolean isSuccessResponse();
}
