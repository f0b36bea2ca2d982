/*
 * Parses a context_names reply into a map from context id to context name, after the base class
 * has read the transaction id.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import com.jetbrains.php.debug.xdebug.dbgp.DbgpUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

public class ContextNamesResponse extends DbgpResponse {
  private final Map<Integer, String> myContexts = new HashMap<>();

  @Override
  public DbgpInputMessage deserialize(final Document packet) throws IOException {
    super.deserialize(packet);
    // Each context child in the DBGP namespace adds one entry; a repeated id keeps the last name,
    // and a reply with no contexts leaves the map empty.
    final List contexts = packet.getRootElement().getChildren("context", DbgpUtil.DBGP_NAMESPACE);
    for (Object o : contexts) {
      final int contextId = DbgpUtil.toInt(((Element)o).getAttributeValue("id"));
      final String contextName = ((Element)o).getAttributeValue("name");
      myContexts.put(contextId, contextName);
    }
    return this;
  }

  /**
   * Returns the live map, not a copy.
   */
  public Map<Integer, String> getContexts() {
    return myContexts;
  }
}
