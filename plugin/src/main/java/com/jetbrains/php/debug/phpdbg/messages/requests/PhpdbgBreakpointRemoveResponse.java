/*
 * Reads phpdbg's reply to a breakpoint removal. The base class first sets the request id and a
 * severity-based status, then this class keeps the root's id attribute and derives its own status.
 */
package com.jetbrains.php.debug.phpdbg.messages.requests;

import com.intellij.openapi.util.text.StringUtil;

import java.io.IOException;

import org.jdom.Document;

public class PhpdbgBreakpointRemoveResponse extends PhpdbgResponse {
  private String myBreakpointId;

  @Override
  public PhpdbgResponse deserialize(Document packet) throws IOException {
    super.deserialize(packet);
    myBreakpointId = packet.getRootElement().getAttributeValue("id");
    // Replaces the severity status from super: 1 only when the deleted attribute equals success,
    // otherwise -1, so a missing attribute counts as failure.
    myStatus = StringUtil.equals(packet.getRootElement().getAttributeValue("deleted"), "success") ? 1 : -1;
    return this;
  }

  public String getBreakpointId() {
    return myBreakpointId;
  }
}
