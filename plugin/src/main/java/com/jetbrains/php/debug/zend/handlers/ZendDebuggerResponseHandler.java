/*
 * Base for Zend debugger response handlers; it uses one response type for both type arguments and
 * makes subclasses handle a successful response.
 */
package com.jetbrains.php.debug.zend.handlers;

import com.jetbrains.php.debug.connection.ResponseHandler;
import com.jetbrains.php.debug.zend.messages.ZendDebugResponse;

import org.jetbrains.annotations.NotNull;

public abstract class ZendDebuggerResponseHandler<R extends ZendDebugResponse> extends ResponseHandler<R, R> {
  public abstract void onSuccessResponse(@NotNull R response);
}
