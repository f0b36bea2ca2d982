package com.jetbrains.php.debug.connection;

import org.jetbrains.annotations.NotNull;

/**
 * @param <R>  response type
 * @param <ER> error response type
 */
public abstract class ResponseHandler<R, ER> {

  public abstract void onSuccessResponse(@NotNull R response);

  /**
   * Ignores errors by default; override to react to them.
   */
  public void onErrorResponse(@NotNull ER errorResponse) {

  }

}
