/*
 * Holds the text of a stream packet and its encoding attribute, both read by deserialize, and
 * turns that text into a string through getData. Only base64 payloads are decoded, into the
 * caller's charset.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.text.StringUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Base64;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

public abstract class StreamNotification extends DbgpInputMessage {
  private static final Logger LOG = Logger.getInstance(StreamNotification.class);

  private String myData;
  private String myEncoding;

  @Override
  public DbgpInputMessage deserialize(final Element packet) throws IOException {
    // A missing encoding attribute is stored as an empty string, which getData treats like any
    // other non-base64 encoding.
    myEncoding = StringUtil.notNullize(packet.getAttributeValue("encoding"));
    myData = packet.getText();
    return this;
  }

  @NotNull
  public String getData(@NotNull final String targetEncoding) {
    // An empty base64 payload skips decoding, and an unknown target charset is logged; both cases
    // return the stored text unchanged.
    if ("base64".equals(myEncoding)) {
      if (!StringUtil.isEmpty(myData)) {
        try {
          return new String(Base64.getDecoder().decode(myData), targetEncoding);
        }
        catch (UnsupportedEncodingException e) {
          LOG.error(e);
        }
      }
    }
    else {
      LOG.warn("Unsupported data encoding: " + myEncoding);
    }

    return myData;
  }
}
