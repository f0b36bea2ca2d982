/*
 * Outgoing message built on the command text "run"; it adds no behaviour.
 */
package com.jetbrains.php.debug.phpdbg.messages.commands;

import com.jetbrains.php.debug.phpdbg.messages.PhpdbgMessages;
import com.jetbrains.php.debug.phpdbg.messages.PhpdbgOutputMessage;

public class PhpdbgRunCommand extends PhpdbgOutputMessage {
  public PhpdbgRunCommand() {
    super(PhpdbgMessages.RUN);
  }
}
