/*
 * Outgoing message built on the command text "wait"; it adds no behaviour.
 */
package com.jetbrains.php.debug.phpdbg.messages.commands;

import com.jetbrains.php.debug.phpdbg.messages.PhpdbgMessages;
import com.jetbrains.php.debug.phpdbg.messages.PhpdbgOutputMessage;

public class PhpdbgWaitCommand extends PhpdbgOutputMessage {
  public PhpdbgWaitCommand() {
    super(PhpdbgMessages.WAIT);
  }
}
