/*
 * Parses the reply to set commands such as feature_set, keeping only the success flag read after
 * the base response fields.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import java.io.IOException;

import org.jdom.Document;

public class SetResponse extends DbgpResponse {
  private boolean mySuccess;

  @Override
  public DbgpInputMessage deserialize(Document doc) throws IOException {
    super.deserialize(doc);

    mySuccess = getSuccessAttribute(doc);

    return this;
  }

  public boolean isSuccess() {
    return mySuccess;
  }
}
