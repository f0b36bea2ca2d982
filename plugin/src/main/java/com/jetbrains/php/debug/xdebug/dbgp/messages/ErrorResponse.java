/*
 * Reads an error answer: it keeps the text of the DBGP-namespaced error message, reports itself as
 * unsuccessful, and falls back to a bundled generic message when the packet carried none.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import com.jetbrains.php.PhpBundle;

import java.io.IOException;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;

public class ErrorResponse extends DbgpResponse {
  private String myErrorMessage;

  @Override
  public DbgpInputMessage deserialize(Document packet) throws IOException {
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
    return myErrorMessage != null ? myErrorMessage : PhpBundle.message("debug.error");
  }
}
