/*
 * Shared holder for output text and an error flag, each set by a subclass's deserialize.
 */
package com.jetbrains.php.debug.phpdbg.messages.notifications;

import com.jetbrains.php.debug.phpdbg.messages.PhpdbgInputMessage;

public abstract class PhpdbgScriptOutputNotificationBase extends PhpdbgInputMessage {
  protected String myText;
  protected boolean myIsError;

  public String getText() {
    return myText;
  }

  public boolean isError() {
    return myIsError;
  }

}
