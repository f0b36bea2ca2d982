/*
 * Base for messages read from phpdbg; each subclass fills its own fields from a parsed XML packet.
 */
package com.jetbrains.php.debug.phpdbg.messages;

import com.jetbrains.php.debug.connection.InputMessage;

import java.io.IOException;

import org.jdom.Document;

public abstract class PhpdbgInputMessage implements InputMessage {
  public abstract PhpdbgInputMessage deserialize(Document packet) throws IOException;
}
