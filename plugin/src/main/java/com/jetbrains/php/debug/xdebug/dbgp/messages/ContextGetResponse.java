/*
 * Reads a context_get answer into a list of DbgpProperty objects, one for each property child of
 * the root, after the base reads the transaction id.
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
    // Only children in the DBGP namespace count, and they are added in document order; none leaves
    // the list empty.
    for (Object propertyNode : packet.getRootElement().getChildren("property", DbgpUtil.DBGP_NAMESPACE)) {
      myProperties.add(new DbgpProperty(((Element)propertyNode)));
    }
    return this;
  }

  public List<DbgpProperty> getProperties() {
    return myProperties;
  }
}
