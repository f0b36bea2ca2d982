/*
 * Lets subclasses handle a typed phpdbg response: the untyped callback casts to R and forwards to
 * the typed overload.
 */
package com.jetbrains.php.debug.phpdbg.messages.requests;

import com.jetbrains.php.debug.connection.ResponseHandler;

import org.jetbrains.annotations.NotNull;

public abstract class PhpdbgResponseHandler<R extends PhpdbgResponse> extends ResponseHandler {
  public abstract void onSuccessResponse(@NotNull R response);

  @Override
  public void onSuccessResponse(@NotNull Object response) {
    onSuccessResponse((R) response);
  }
}
