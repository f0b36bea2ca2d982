/*
 * Parses a feature_get reply. After the base response fields are read, it keeps the supported
 * attribute as a flag and the root element's text as the feature's value.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import java.io.IOException;

import org.jdom.Document;

public class FeatureGetResponse extends DbgpResponse {
  private boolean mySupported;
  private String myText;

  @Override
  public DbgpInputMessage deserialize(Document doc) throws IOException {
    super.deserialize(doc);

    mySupported = getSupportedAttribute(doc);
    myText = doc.getRootElement().getText();

    return this;
  }

  public boolean isSupported() {
    return mySupported;
  }

  public String getText() {
    return myText;
  }
}
