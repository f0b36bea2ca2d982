/*
 * Parses a proxyinit reply into a success flag, an error message and the idekey attribute, which
 * is null when that attribute is absent. It reads these straight from the document, with no
 * base-response step first.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import java.io.IOException;

import org.jdom.Document;
import org.jetbrains.annotations.Nullable;

public class ProxyInitResponse extends DbgpInputMessage {
  private boolean mySuccess;
  private String myErrorMessage;
  private String myIdeKey;

  @Override
  public DbgpInputMessage deserialize(Document doc) throws IOException {
    mySuccess = getSuccessAttribute(doc);
    myErrorMessage = getErrorMessage(doc, true);
    myIdeKey = doc.getRootElement().getAttributeValue("idekey");

    return this;
  }

  public boolean isSuccess() {
    return mySuccess;
  }

  @Nullable
  public String getErrorMessage() {
    return myErrorMessage;
  }

  @Nullable
  public String getIdeKey() {
    return myIdeKey;
  }
}
