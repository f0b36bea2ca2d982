/*
 * Reads a DBGP status reply. After the base deserialize runs, the root's status and reason
 * attributes are both required, and a missing one raises IOException. An optional message child,
 * looked up in the Xdebug namespace computed from the root element, supplies the decoded file URL
 * and a zero-based line. When that child has a non-empty exception attribute, it also supplies an
 * exception break with a message and a code. The getters return what deserialize stored, so they
 * must be called after it.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.util.text.StringUtilRt;
import com.jetbrains.php.debug.xdebug.dbgp.DbgpUtil;

import java.io.IOException;
import java.util.List;

import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;

public class StatusResponse extends DbgpResponse {
  private DbgpStatus myStatus;
  private DbgpReason myReason;
  private String myUrl;
  private DbgpExceptionBreak myException;
  private int myLineNumber;

  @Override
  public DbgpInputMessage deserialize(Document doc) throws IOException {
    super.deserialize(doc);
    final String statusStr = doc.getRootElement().getAttributeValue("status");
    final String reasonStr = doc.getRootElement().getAttributeValue("reason");

    if (reasonStr != null && statusStr != null) {
      myReason = DbgpReason.deserialize(reasonStr);
      myStatus = DbgpStatus.deserialize(statusStr);

      // The namespace is computed from the root element, so the lookup depends on the reply
      // itself.
      final Element message = doc.getRootElement().getChild("message", DbgpUtil.xdebugNamespace(doc.getRootElement()));
      if (message != null) {
        myUrl = DbgpUtil.decodeUrl(message.getAttributeValue("filename"));
        // A lineno of 1 ends up as 0, and an absent or non-numeric lineno ends up as -1.
        final String lineNumberAttr = message.getAttributeValue("lineno");
        myLineNumber = StringUtilRt.parseInt(lineNumberAttr, 0) - 1; // dbgp lines are 1-based

        String exceptionValueAttr = message.getAttributeValue("exception");
        if (StringUtil.isNotEmpty(exceptionValueAttr)) {
          List<Content> messageContents = doc.getRootElement().getContent();
          // The exception message is the value of the root element's first content node, not of
          // the message element. Empty content gives an empty string.
          String exceptionMessage = messageContents.isEmpty() ? "" : messageContents.get(0).getValue();
          // When the code attribute is absent, null is passed on.
          String exceptionCode = message.getAttributeValue("code");
          myException = new DbgpExceptionBreak(exceptionValueAttr, exceptionMessage, exceptionCode);
        }
      }
    } else {
      throw new IOException("Deserialization exception: Status response: status or reason is null");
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
