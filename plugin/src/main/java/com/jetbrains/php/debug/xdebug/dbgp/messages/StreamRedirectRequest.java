/*
 * Base for stream redirect commands. Subclasses supply the command name, and the redirect target
 * goes in the c parameter.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import org.jetbrains.annotations.NotNull;

public abstract class StreamRedirectRequest extends DbgpRequest<SetResponse> {
  /**
   * Values for redirectTo.
   */
  public static int REDIRECT_REGULAR = 0;
  public static int REDIRECT_REGULAR_AND_IDE = 1;
  public static int IDE = 2;

  protected StreamRedirectRequest(@NotNull final String name, final int redirectTo) {
    super(name);

    addParameter("c", redirectTo);
  }
}
