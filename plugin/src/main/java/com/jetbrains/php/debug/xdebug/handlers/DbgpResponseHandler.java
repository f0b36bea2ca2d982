package com.jetbrains.php.debug.xdebug.handlers;

import com.jetbrains.php.debug.connection.ResponseHandler;
import com.jetbrains.php.debug.xdebug.dbgp.messages.DbgpResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.ErrorResponse;

/**
 * Handles the answer to one DBGp request; a failed request arrives as an error response.
 */
public abstract class DbgpResponseHandler<R extends DbgpResponse> extends ResponseHandler<R, ErrorResponse> {
}
