/*
 * Reply that carries a property's raw value. The payload must be base64; it is decoded to bytes
 * once and becomes a String only when a caller names a charset.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import com.intellij.openapi.util.text.StringUtilRt;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Base64;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

public class PropertyValueResponse extends DbgpResponse {

  private int mySize;
  private byte[] myRawValue;

  @Override
  public DbgpInputMessage deserialize(final Element packet) throws IOException {
    super.deserialize(packet);

    String encoding = packet.getAttributeValue("encoding");
    String rawValue = packet.getText();

    // Any encoding other than base64, including a missing attribute, fails with IOException;
    // malformed base64 text makes the decoder throw IllegalArgumentException instead.
    if ("base64".equals(encoding)) {
      myRawValue = Base64.getDecoder().decode(rawValue);
    }
    else {
      throw new IOException("Unsupported encoding" + encoding);
    }

    // A missing or non-numeric size attribute becomes 0.
    this.mySize = StringUtilRt.parseInt(packet.getAttributeValue("size"), 0);
    return this;
  }

  public int getSize() {
    return mySize;
  }

  /**
   * Only valid after a successful deserialize, because the byte array is unset until then; an
   * unknown charset name throws UnsupportedEncodingException.
   */
  public String getValue(@NotNull String encoding) throws UnsupportedEncodingException {
    return new String(myRawValue, encoding);
  }
}
