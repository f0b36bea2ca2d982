/*
 * Builds a proxyinit command that carries the port as p, the IDE key as k and a fixed m of 1.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import org.jetbrains.annotations.NotNull;

public class ProxyInitRequest extends DbgpOutputMessage {
  public ProxyInitRequest(int dbgpProxyPort, @NotNull String ideKey) {
    super("proxyinit");
    addParameter("p", dbgpProxyPort);
    addParameter("k", ideKey);
    addParameter("m", 1);
  }
}
