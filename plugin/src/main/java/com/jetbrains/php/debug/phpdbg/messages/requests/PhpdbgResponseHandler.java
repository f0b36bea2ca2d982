/*
 * Narrows the generic response handler to phpdbg replies, using one type for both success and
 * error replies, and leaves the success callback abstract.
 */
package com.jetbrains.php.debug.phpdbg.messages.requests;

import com.jetbrains.php.debug.connection.ResponseHandler;

import org.jetbrains.annotations.NotNull;

public abstract class PhpdbgResponseHandler<R extends PhpdbgResponse> extends ResponseHandler<R, R> {
  @Override
  public abstract void onSuccessResponse(@NotNull final R message);
}
