package com.jetbrains.php.debug.xdebug.dbgp.messages;

/**
 * Has the engine copy the script's error output to the IDE, as StdoutRedirectRequest does for the
 * standard output.
 */
public class StderrRedirectRequest extends StreamRedirectRequest {
  public StderrRedirectRequest() {
    super(STDERR_REQUEST, REDIRECT_REGULAR_AND_IDE);
  }
}
