/*
 * Reply to a feature query that holds the supported flag and the element's text, both read after
 * the base class has taken the transaction id.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import java.io.IOException;

import org.jdom.Element;

public class FeatureGetResponse extends DbgpResponse {

  private boolean mySupported;
  private String myText;

  @Override
  public DbgpInputMessage deserialize(final Element packet) throws IOException {
    super.deserialize(packet);

    mySupported = getSupportedAttribute(packet);
    // JDOM returns the element's direct text, which is an empty string rather than null when there
    // is none.
    myText = packet.getText();

    return this;
  }

  public boolean isSupported() {
    return mySupported;
  }

  public String getText() {
    return myText;
  }
}
