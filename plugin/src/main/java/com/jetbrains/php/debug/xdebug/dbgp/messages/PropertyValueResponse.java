/*
 * Parses a property_value reply. It keeps the decoded bytes and the reported size so that callers
 * can turn the bytes into text with any encoding they choose.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import com.jetbrains.php.debug.xdebug.dbgp.DbgpUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Base64;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;

public class PropertyValueResponse extends DbgpResponse {
  private int mySize;
  private byte[] myRawValue;

  @Override
  public DbgpInputMessage deserialize(final Document packet) throws IOException {
      super.deserialize(packet);

    final String encoding = packet.getRootElement().getAttributeValue("encoding");
    final String rawValue = packet.getRootElement().getText();

    // Only base64 is accepted; any other encoding attribute, or a missing one, throws an
    // IOException.
    if ("base64".equals(encoding)) {
      myRawValue = new Base64().decode(rawValue.getBytes());
      // The size comes from the size attribute, not from the count of decoded bytes.
      mySize = DbgpUtil.toInt(packet.getRootElement().getAttributeValue("size"));
    }
    else {
      throw new IOException("Unsupported encoding" + encoding);
    }

    return this;
  }

  public int getSize() {
    return mySize;
  }

  /**
   * Decodes the stored bytes with the given charset name each time it is called.
   */
  public String getValue(@NotNull final String encoding) throws UnsupportedEncodingException {
    return new String(myRawValue, encoding);
  }
}
