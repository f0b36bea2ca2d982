/*
 * Reply describing the engine's state. Status and reason are mandatory, while an optional Xdebug
 * message child adds the current file and line and, when an exception caused the break, its
 * details.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.util.text.StringUtilRt;
import com.jetbrains.php.debug.xdebug.dbgp.DbgpUtil;

import java.io.IOException;
import java.util.List;

import org.jdom.Content;
import org.jdom.Element;

public class StatusResponse extends DbgpResponse {
  private DbgpStatus myStatus;
  private DbgpReason myReason;
  private String myUrl;
  private DbgpExceptionBreak myException;
  private int myLineNumber;

  @Override
  public DbgpInputMessage deserialize(final Element packet) throws IOException {
    super.deserialize(packet);

    String status = packet.getAttributeValue("status");
    String reason = packet.getAttributeValue("reason");

    // Both attributes are checked before either is converted, so a packet lacking one fails with
    // IOException before any status field is set.
    if (reason == null || status == null) {
      throw new IOException("Deserialization exception: Status response: status or reason is null");
    }

    myReason = DbgpReason.deserialize(reason);
    myStatus = DbgpStatus.deserialize(status);

    // Without this child the URL and exception stay null and the line number stays 0.
    Element messageTag = packet.getChild("message", DbgpUtil.XDEBUG_NAMESPACE);
    if (messageTag != null) {
      myUrl = DbgpUtil.decodeUrl(messageTag.getAttributeValue("filename"));
      String line = messageTag.getAttributeValue("lineno");
      // Converted to 0-based as in stack frames, so lineno="5" gives 4 and a missing lineno gives
      // -1.
      myLineNumber = StringUtilRt.parseInt(line, 0) - 1;

      String exceptionName = messageTag.getAttributeValue("exception");
      if (StringUtil.isNotEmpty(exceptionName)) {
        // The exception message is the value of the response element's first content node, not of
        // the message child; a response element with no content gives an empty message.
        List<Content> elements = packet.getContent();
        String value = elements.isEmpty() ? "" : elements.get(0).getValue();
        // This attribute may be absent, which leaves the break's code null.
        String code = messageTag.getAttributeValue("code");
        myException = new DbgpExceptionBreak(exceptionName, value, code);
      }
    }
    return this;
  }

  public DbgpReason getReason() {
    return myReason;
  }

  public DbgpStatus getStatus() {
    return myStatus;
  }

  public String getUrl() {
    return myUrl;
  }

  public int getLineNumber() {
    return myLineNumber;
  }

  public DbgpExceptionBreak getException() {
    return myException;
  }
}
