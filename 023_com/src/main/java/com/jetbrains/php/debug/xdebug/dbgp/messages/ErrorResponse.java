/*
 * Error reply to a command. After the shared transaction-id parsing, it stores the extracted error
 * text and reports itself as unsuccessful.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import com.jetbrains.php.PhpBundle;

import java.io.IOException;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

public class ErrorResponse extends DbgpResponse {
  private String myErrorMessage;

  @Override
  public DbgpInputMessage deserialize(Element packet) throws IOException {
    super.deserialize(packet);
    myErrorMessage = getErrorMessage(packet);
    return this;
  }

  @Override
  public boolean isSuccessResponse() {
    return false;
  }

  @NotNull
  public String getErrorMessage() {
    // Falls back to the bundle's "debug.error" text when no message was extracted, so the @NotNull
    // contract holds even for a packet without one.
    return myErrorMessage != null ? myErrorMessage : PhpBundle.message("debug.error");
  }
}
