/*
 * Base class for replies to engine commands. deserialize reads the transaction id that ties a
 * reply to the request it answers, and each subclass calls it first, before parsing its own
 * attributes.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.debug.connection.Response;

import java.io.IOException;

import org.jdom.Element;

public abstract class DbgpResponse extends DbgpInputMessage implements Response {
  private static final Logger LOG = Logger.getInstance("#com.jetbrains.php.debug.xdebug.dbgp.messages.DbgpResponse");

  /**
   * Holds 0 until deserialize succeeds, since only that method assigns it.
   */
  private int myRequestId;

  @Override
  public final int getRequestId() {
    return myRequestId;
  }

  @Override
  public DbgpInputMessage deserialize(Element packet) throws IOException {
    if (LOG.isDebugEnabled()) {
    }
    // A missing, empty or non-numeric id fails the whole packet with IOException; for example
    // transaction_id="17" yields request id 17.
    String idValue = packet.getAttributeValue("transaction_id");
    if (StringUtil.isEmpty(idValue)) {
      throw new IOException("");
    }
    try {
      myRequestId = Integer.parseInt(idValue);
    }
    catch (NumberFormatException e) {
      throw new IOException("");
    }
    return this;
  }

  /**
   * Replies count as successful unless a subclass overrides this, as ErrorResponse does.
   */
  @Override
  public boolean isSuccessResponse() {
    return true;
  }
}
