/*
 * Parses a proxy stop reply into a success flag and an error message. Both are read straight from
 * the document, with no base-response step first.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import java.io.IOException;

import org.jdom.Document;
import org.jetbrains.annotations.Nullable;

public class ProxyStopResponse extends DbgpInputMessage {
  private boolean mySuccess;
  private String myErrorMessage;

  @Override
  public DbgpInputMessage deserialize(Document doc) throws IOException {
    mySuccess = getSuccessAttribute(doc);
    myErrorMessage = getErrorMessage(doc, true);

    return this;
  }

  public boolean isSuccess() {
    return mySuccess;
  }

  @Nullable
  public String getErrorMessage() {
    return myErrorMessage;
  }
}
