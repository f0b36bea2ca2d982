/*
 * Outgoing message built on the command text "quit"; it adds no behaviour.
 */
package com.jetbrains.php.debug.phpdbg.messages.commands;

import com.jetbrains.php.debug.phpdbg.messages.PhpdbgMessages;
import com.jetbrains.php.debug.phpdbg.messages.PhpdbgOutputMessage;

public class PhpdbgQuitCommand extends PhpdbgOutputMessage {
  public PhpdbgQuitCommand() {
    super(PhpdbgMessages.QUIT);
  }
}
