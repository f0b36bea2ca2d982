/*
 * Outgoing interrupt request: serialize writes the single character 0x03 instead of a text
 * command, and toString reports it as SIGINT.
 */
package com.jetbrains.php.debug.phpdbg.messages.commands;

import com.jetbrains.php.debug.phpdbg.messages.PhpdbgOutputMessage;

import java.io.IOException;
import java.io.Writer;

public class PhpdbgBreakCommand extends PhpdbgOutputMessage {
  private static final byte SIGINT = 0x03;

  public PhpdbgBreakCommand() {
    super("");
  }

  @Override
  public void serialize(final Writer out) throws IOException {
    out.write(SIGINT);
  }

  @Override
  public String toString() {
    return "SIGINT";
  }
}
