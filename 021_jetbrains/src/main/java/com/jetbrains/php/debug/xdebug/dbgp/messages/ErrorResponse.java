/*
 * Wraps a DBGP error reply: it runs the base response parsing, stores the error text taken from
 * the packet, and always reports itself as unsuccessful.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import com.jetbrains.php.PhpBundle;

import java.io.IOException;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;

public class ErrorResponse extends DbgpResponse {
  private String myErrorMessage;

  @NotNull
  public String getErrorMessage() {
    // Falls back to a generic bundle message when the packet had no error text.
    return myErrorMessage != null ? myErrorMessage : PhpBundle.message("debug.error");
  }

  @Override
  public boolean isSuccessResponse() {
    return false;
  }

  @Override
  public DbgpInputMessage deserialize(final Document packet) throws IOException {
    super.deserialize(packet);
    myErrorMessage = getErrorMessage(packet);
    return this;
  }
}
