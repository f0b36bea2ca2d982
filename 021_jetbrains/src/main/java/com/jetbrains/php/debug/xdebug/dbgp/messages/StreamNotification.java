/*
 * Base for stream notifications: it reads the root element's text as output data and decodes
 * base64 content as ISO-8859-1.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import com.intellij.openapi.util.text.StringUtil;

import java.io.IOException;

import org.apache.commons.codec.binary.Base64;
import org.jdom.Document;

public abstract class StreamNotification extends DbgpInputMessage {
  private String myData;

  @Override
  public DbgpInputMessage deserialize(final Document packet) throws IOException {
    final String encoding = packet.getRootElement().getAttributeValue("encoding");
    // Any other encoding, or empty text, leaves the data null; ISO-8859-1 maps each decoded byte
    // to exactly one character.
    if ("base64".equals(encoding)) {
      final String data = packet.getRootElement().getText();
      if (!StringUtil.isEmpty(data)) {
        myData = new String(new Base64().decode(data.getBytes()), "ISO-8859-1");
      }
    }

    return this;
  }

  public String getData() {
    return myData;
  }
}
