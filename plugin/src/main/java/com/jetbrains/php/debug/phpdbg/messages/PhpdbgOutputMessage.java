package com.jetbrains.php.debug.phpdbg.messages;

import com.jetbrains.php.debug.connection.OutputMessage;

import java.io.IOException;
import java.io.Writer;

import org.jetbrains.annotations.NotNull;

/**
 * A command line sent to phpdbg: the command name followed by the arguments each command writes.
 * The writer adds the line end.
 */
public abstract class PhpdbgOutputMessage implements OutputMessage {
  protected final String myName;

  protected PhpdbgOutputMessage(@NotNull String name) {
    myName = name;
  }

  public void serialize(Writer out) throws IOException {
    out.write(myName);
    serializeArguments(out);
  }

  public void serializeArguments(Writer out) throws IOException {
  }

  @Override
  public String toString() {
    return myName;
  }
}
