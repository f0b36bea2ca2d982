/*
 * Builds a proxyinit command that sends the given port and IDE key, with the m parameter fixed to
 * 1.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import org.jetbrains.annotations.NotNull;

public class ProxyInitRequest extends DbgpOutputMessage {
  public ProxyInitRequest(final int port, @NotNull final String ideKey) {
    super("proxyinit");
    addParameter("p", port);
    addParameter("k", ideKey);
    addParameter("m", 1);
  }
}
