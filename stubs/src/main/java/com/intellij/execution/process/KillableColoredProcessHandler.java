// Stand-in for the IDE platform's KillableColoredProcessHandler: passes the output of a started
// process, line by line, to the listeners; its colours are not kept here.
package com.intellij.execution.process;

import com.intellij.openapi.util.Key;

import java.nio.charset.Charset;

public class KillableColoredProcessHandler extends KillableProcessHandler {
  private final String myCommandLine;

  public KillableColoredProcessHandler(Process process, String commandLine, Charset charset) {
    super(process, commandLine, charset);
    myCommandLine = commandLine;
  }

  /** Starts the command line's process. */
  public KillableColoredProcessHandler(com.intellij.execution.configurations.GeneralCommandLine commandLine)
    throws com.intellij.execution.ExecutionException {
    this(commandLine.createProcess(), commandLine.getCommandLineString(commandLine.getExePath()), java.nio.charset.Charset.defaultCharset());
  }

  public String getCommandLine() {
    return myCommandLine;
  }

  public void coloredTextAvailable(String text, Key attributes) {
    notifyTextAvailable(text, attributes);
  }

  /** A subclass that takes coloured text gets each line split at its colour escapes. */
  @Override
  protected void notifyLine(String line, Key outputType) {
    if (this instanceof AnsiEscapeDecoder.ColoredTextAcceptor) {
      new AnsiEscapeDecoder().escapeText(line, outputType, (AnsiEscapeDecoder.ColoredTextAcceptor)this);
    }
    else {
      notifyTextAvailable(line, outputType);
    }
  }

  public void notifyTextAvailable(String text, Key outputType) {
    for (ProcessAdapter listener : myListeners) listener.onTextAvailable(new ProcessEvent(this, text, 0), outputType);
  }
}
