/*
 * Builds a stream redirect request for stdout with mode REDIRECT_REGULAR_AND_IDE.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

public class StdoutRedirectRequest extends StreamRedirectRequest {
  public StdoutRedirectRequest() {
    super("stdout", REDIRECT_REGULAR_AND_IDE);
  }
}
