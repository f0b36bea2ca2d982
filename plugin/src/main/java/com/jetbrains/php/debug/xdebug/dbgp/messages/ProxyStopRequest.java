/*
 * Builds a proxystop command that passes the IDE key in the k parameter.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import org.jetbrains.annotations.NotNull;

public class ProxyStopRequest extends DbgpOutputMessage {
  public ProxyStopRequest(@NotNull final String ideKey) {
    super("proxystop");
    addParameter("k", ideKey);
  }
}
