/*
 * Base for replies from the debugger engine: deserialize reads the root transaction_id attribute
 * into the request id, so a reply can be matched to the request that had the same id.
 * ContextNamesResponse calls it before reading its own parts.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.debug.connection.Response;
import com.jetbrains.php.debug.xdebug.dbgp.DbgpUtil;

import java.io.IOException;

import org.jdom.Document;

public abstract class DbgpResponse extends DbgpInputMessage implements Response {
  private static final Logger LOG = Logger.getInstance("#com.jetbrains.php.debug.xdebug.dbgp.messages.DbgpResponse");

  private int myRequestId;

  public final int getRequestId() {
    return myRequestId;
  }

  public DbgpInputMessage deserialize(Document packet) throws IOException {
    if (LOG.isDebugEnabled()) {
      LOG.debug(DbgpUtil.dump(packet));
    }
    final String idValue = packet.getRootElement().getAttributeValue("transaction_id");
    // A missing, empty or non-integer id such as abc fails with IOException; transaction_id="7"
    // gives request id 7.
    if (StringUtil.isEmpty(idValue)) {
      throw new IOException("");
    }
    try {
      myRequestId = Integer.parseInt(idValue);
      return this;
    }
    catch (final NumberFormatException e) {
      throw new IOException("");
    }
  }

  /**
   * At this level every reply counts as a success.
   */
  public boolean isSuccessResponse() {
    return true;
  }
}
