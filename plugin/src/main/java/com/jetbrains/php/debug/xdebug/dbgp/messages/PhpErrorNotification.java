/*
 * Notification that reports a PHP error. It requires name="error", reads the file, line, type and
 * text from an optional Xdebug message child, and formats them into a one-line message. Unlike
 * StatusResponse, it keeps the line number 1-based.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.util.text.StringUtilRt;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.jetbrains.php.debug.xdebug.dbgp.DbgpUtil;

import java.io.IOException;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

/**
 * PHP error notification.
 */
public class PhpErrorNotification extends DbgpInputMessage {
  private String myErrorType;
  private String myUrl;
  private int myLineNumber;
  private String myText;

  @Override
  public DbgpInputMessage deserialize(final Element packet) throws IOException {
    String name = packet.getAttributeValue("name");
    // Any other notification name, including a missing one, fails with IOException before any
    // field is read.
    if (!StringUtil.equals(name, "error")) {
      throw new IOException("Invalid type of notification");
    }
    Element messageTag = packet.getChild("message", DbgpUtil.xdebugNamespace(packet));
    if (messageTag != null) {
      String filePath = messageTag.getAttributeValue("filename");
      // An empty or missing filename becomes the "<undefined>" placeholder instead of being
      // decoded.
      myUrl = StringUtil.isNotEmpty(filePath) ? DbgpUtil.decodeUrl(filePath) : "<undefined>";
      myLineNumber = StringUtilRt.parseInt(messageTag.getAttributeValue("lineno"), 0);
      myErrorType = StringUtil.notNullize(messageTag.getAttributeValue("type"));
      myText = StringUtil.notNullize(messageTag.getText());
    }

    return this;
  }

  public String getErrorType() {
    return myErrorType;
  }

  public String getUrl() {
    return myUrl;
  }

  public int getLineNumber() {
    return myLineNumber;
  }

  public String getText() {
    return myText;
  }

  @NotNull
  public String getPresentableMessage() {
    return "PHP " + getErrorType() + ": " + getText() + " in " + VirtualFileManager.extractPath(getUrl()) + " on line " + getLineNumber() + "\n";
  }
}
