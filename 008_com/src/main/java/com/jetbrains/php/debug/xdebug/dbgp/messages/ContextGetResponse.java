/*
 * Reads a DBGp context reply into a list of properties: after the base response fields are read,
 * each "property" child of the root in the DBGp namespace becomes one property, in document order.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import com.jetbrains.php.debug.xdebug.dbgp.DbgpUtil;
import com.jetbrains.php.debug.xdebug.dbgp.model.DbgpProperty;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

public class ContextGetResponse extends DbgpResponse {
  private final List<DbgpProperty> myProperties = new ArrayList<DbgpProperty>();

  @Override
  public DbgpInputMessage deserialize(Document packet) throws IOException {
    super.deserialize(packet);
    // Only direct children of the root are read, so nested properties are left to the property
    // itself, and a reply with no such children leaves the list empty.
    for (Object o : packet.getRootElement().getChildren("property", DbgpUtil.DBGP_NAMESPACE)) {
      myProperties.add(new DbgpProperty((Element)o));
    }
    return this;
  }

  public List<DbgpProperty> getProperties() {
    return myProperties;
  }
}
