/*
 * Parses a status reply. The status and reason attributes on the root are required and mapped to
 * enums, and an optional message child in the Xdebug namespace supplies the file URL and line.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import com.jetbrains.php.debug.xdebug.dbgp.DbgpUtil;

import java.io.IOException;

import org.jdom.Document;
import org.jdom.Element;

public class StatusResponse extends DbgpResponse {
  private DbgpStatus myStatus;
  private DbgpReason myReason;
  private String myUrl;
  private int myLineNumber;

  @Override
  public DbgpInputMessage deserialize(final Document packet) throws IOException {
    super.deserialize(packet);

    final String status = packet.getRootElement().getAttributeValue("status");
    final String reason = packet.getRootElement().getAttributeValue("reason");

    // A missing status or reason fails the whole parse with an IOException.
    if (reason == null || status == null) {
      throw new IOException("Deserialization exception: Status response: status or reason is null");
    }

    myReason = DbgpReason.deserialize(reason);
    myStatus = DbgpStatus.deserialize(status);
    final Element messageTag = packet.getRootElement().getChild("message", DbgpUtil.XDEBUG_NAMESPACE);
    // Without a message child, the url and line number keep their defaults of null and 0.
    if (messageTag != null) {
      myUrl = DbgpUtil.decodeUrl(messageTag.getAttributeValue("filename"));
      final String line = messageTag.getAttributeValue("lineno");
      // Stored zero-based, so lineno 5 becomes 4.
      myLineNumber = DbgpUtil.toInt(line) - 1;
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
}
