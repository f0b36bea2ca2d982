/*
 * Reads a breakpoint_set answer: after the base reads the transaction id, it keeps the root id
 * attribute, which is null when the packet has none.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import java.io.IOException;

import org.jdom.Document;

public class BreakpointSetResponse extends DbgpResponse {
  private String myBreakpointId;

  @Override
  public DbgpInputMessage deserialize(Document packet) throws IOException {
    super.deserialize(packet);
    myBreakpointId = packet.getRootElement().getAttributeValue("id");
    return this;
  }

  public String getBreakpointId() {
    return myBreakpointId;
  }
}
