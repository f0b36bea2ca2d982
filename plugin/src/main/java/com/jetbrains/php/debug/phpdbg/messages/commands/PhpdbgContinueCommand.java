/*
 * Outgoing message built on the command text "continue"; it adds no fields or behaviour.
 */
package com.jetbrains.php.debug.phpdbg.messages.commands;

import com.jetbrains.php.debug.phpdbg.messages.PhpdbgMessages;
import com.jetbrains.php.debug.phpdbg.messages.PhpdbgOutputMessage;

public class PhpdbgContinueCommand extends PhpdbgOutputMessage {
  public PhpdbgContinueCommand() {
    super(PhpdbgMessages.CONTINUE);
  }
}
