/*
 * Parses a property_value reply. After the base response fields are read, the root text is
 * base64-decoded into raw bytes and the size attribute is kept. getValue then turns those bytes
 * into a string in whatever charset the caller names.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import com.intellij.openapi.util.text.StringUtilRt;
import com.intellij.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;

public class PropertyValueResponse extends DbgpResponse {
  private int mySize;
  private byte[] myRawValue;

  @Override
  public DbgpInputMessage deserialize(Document doc) throws IOException {
    super.deserialize(doc);

    String encoding = doc.getRootElement().getAttributeValue("encoding");
    final String rawValue = doc.getRootElement().getText();
    if ("base64".equals(encoding)) {
      myRawValue = Base64.decode(rawValue);
      // A missing or non-numeric size attribute falls back to 0.
      mySize = StringUtilRt.parseInt(doc.getRootElement().getAttributeValue("size"), 0);
    } else {
      throw new IOException("Unsupported encoding" + encoding);
    }

    return this;
  }

  public int getSize() {
    return mySize;
  }

  public String getValue(@NotNull String encoding) throws UnsupportedEncodingException {
    return new String(myRawValue, encoding);
  }
}
