/*
 * Parses the reply to a DBGP breakpoint_set command: after the base class reads the common fields,
 * it keeps the root element's "id" attribute for getBreakpointId.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.text.StringUtil;

import java.io.IOException;

import org.jdom.Document;
import org.jdom.output.XMLOutputter;

public class BreakpointSetResponse extends DbgpResponse {
  private final static Logger LOG = Logger.getInstance(BreakpointSetResponse.class);

  private String myBreakpointId;

  @Override
  public DbgpInputMessage deserialize(Document packet) throws IOException {
    super.deserialize(packet);
    myBreakpointId = packet.getRootElement().getAttributeValue("id");

    // A missing or empty id is only logged along with the whole packet as XML, and the response is
    // still returned, so getBreakpointId can give null or an empty string.
    if (StringUtil.isEmpty(myBreakpointId)) {
      LOG.error("Invalid 'breakpoint_set' response, breakpoint id is empty: \n" + new XMLOutputter().outputString(packet));
    }

    return this;
  }

  public String getBreakpointId() {
    return myBreakpointId;
  }
}
