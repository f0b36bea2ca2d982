/*
 * Base of DBGP responses: deserialize reads the root element's transaction_id attribute into the
 * request id the response reports, and isSuccessResponse defaults to true.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.debug.connection.Response;

import java.io.IOException;

import org.jdom.Document;

public abstract class DbgpResponse extends DbgpInputMessage implements Response {
  private static final Logger LOG = Logger.getInstance("com.jetbrains.php.debug.xdebug.dbgp.messages.DbgpResponse");

  private int myRequestId;

  @Override
  final public int getRequestId() {
    return myRequestId;
  }

  @Override
  public DbgpInputMessage deserialize(Document packet) throws IOException {
    if (LOG.isDebugEnabled()) {
    }
    // Subclasses call this first. A missing or empty id, or text such as "abc" that is not an
    // integer, throws IOException, while "12" gives 12.
    String transactionId = packet.getRootElement().getAttributeValue("transaction_id");
    if (StringUtil.isEmpty(transactionId)) {
      throw new IOException("");
    }
    try {
      myRequestId = Integer.parseInt(transactionId);
    }
    catch (NumberFormatException e) {
      throw new IOException("");
    }
    return this;
  }

  @Override
  public boolean isSuccessResponse() {
    return true;
  }
}
