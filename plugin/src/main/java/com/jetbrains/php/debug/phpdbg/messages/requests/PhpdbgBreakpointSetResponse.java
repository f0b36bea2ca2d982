/*
 * Reads phpdbg's reply to setting a breakpoint, keeping the new breakpoint id and judging success
 * from the add attribute rather than severity alone.
 */
package com.jetbrains.php.debug.phpdbg.messages.requests;

import com.intellij.openapi.util.text.StringUtil;

import java.io.IOException;

import org.jdom.Document;

public class PhpdbgBreakpointSetResponse extends PhpdbgResponse {
  private String myBreakpointId;

  @Override
  public PhpdbgResponse deserialize(Document packet) throws IOException {
    super.deserialize(packet);
    myBreakpointId = packet.getRootElement().getAttributeValue("id");
    // Overwrites the status set by super: 1 only for add equal to success, -1 otherwise, including
    // when add is missing.
    myStatus = StringUtil.equals(packet.getRootElement().getAttributeValue("add"), "success") ? 1 : -1;
    return this;
  }

  public String getBreakpointId() {
    return myBreakpointId;
  }
}
