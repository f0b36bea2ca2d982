/*
 * Reads a context_names answer into a map from each context's numeric id to its name, after the
 * base reads the transaction id.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import com.intellij.openapi.util.text.StringUtilRt;
import com.jetbrains.php.debug.xdebug.dbgp.DbgpUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

public class ContextNamesResponse extends DbgpResponse {
  private final Map<Integer, String> myContexts = new HashMap<Integer, String>();

  @Override
  public DbgpInputMessage deserialize(Document packet) throws IOException {
    super.deserialize(packet);
    List contexts = packet.getRootElement().getChildren("context", DbgpUtil.DBGP_NAMESPACE);
    for (Object context : contexts) {
      // An id that does not parse falls back to 0. Contexts sharing an id overwrite each other in
      // the map, so the last one wins.
      int id = StringUtilRt.parseInt(((Element)context).getAttributeValue("id"), 0);
      String name = ((Element)context).getAttributeValue("name");
      myContexts.put(id, name);
    }
    return this;
  }

  public Map<Integer, String> getContexts() {
    return myContexts;
  }
}
