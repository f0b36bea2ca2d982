package com.jetbrains.php.debug.xdebug.dbgp.messages;

import org.jdom.Document;
import org.jdom.Element;

import java.io.IOException;

/**
 * The engine's report that it resolved a breakpoint, that is, found the line or function it
 * stands on, sent as a "breakpoint_resolved" notify with one breakpoint child.
 */
public class PhpResolvedBreakpointNotification extends DbgpInputMessage {
  private String myBreakpointId;
  private boolean myResolved;
  private String myState;
  private String myType;
  private String myPresentation;

  @Override
  public DbgpInputMessage deserialize(Document packet) throws IOException {
    Element breakpoint = getChild(packet.getRootElement(), "breakpoint", true);
    if (breakpoint == null) {
      throw new IOException("No breakpoint in the breakpoint_resolved notification");
    }
    myBreakpointId = breakpoint.getAttributeValue("id");
    myResolved = "resolved".equals(breakpoint.getAttributeValue("resolved"));
    myState = breakpoint.getAttributeValue("state");
    myType = breakpoint.getAttributeValue("type");
    // where the engine put it: file and line for a line breakpoint, the function for a call one
    String file = breakpoint.getAttributeValue("filename");
    String line = breakpoint.getAttributeValue("lineno");
    String function = breakpoint.getAttributeValue("function");
    if (file != null) {
      myPresentation = line != null ? file + ":" + line : file;
    }
    else {
      myPresentation = function;
    }
    return this;
  }

  public String getBreakpointId() {
    return myBreakpointId;
  }

  public boolean isResolved() {
    return myResolved;
  }

  public String getState() {
    return myState;
  }

  public String getType() {
    return myType;
  }

  public String getPresentation() {
    return myPresentation;
  }
}
