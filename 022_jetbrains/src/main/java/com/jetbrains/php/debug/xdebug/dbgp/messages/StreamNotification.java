/*
 * Reads stream packets whose root text is base64, decoding the bytes as ISO-8859-1 into the string
 * that getData returns.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.Base64;

import java.io.IOException;

import org.jdom.Document;

public abstract class StreamNotification extends DbgpInputMessage {
  private String myData;

  @Override
  public DbgpInputMessage deserialize(Document doc) throws IOException {
    String encoding = doc.getRootElement().getAttributeValue("encoding");

    // Any other encoding, or empty text, leaves the data null.
    if ("base64".equals(encoding)) {
      String rawData = doc.getRootElement().getText();
      if (!StringUtil.isEmpty(rawData)) {
        myData = new String(Base64.decode(rawData), "ISO-8859-1");
      }
    }

    return this;
  }

  public String getData() {
    return myData;
  }
}
