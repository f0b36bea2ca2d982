// Stand-in for the IDE platform's KillableColoredProcessHandler: passes the output of a started
// process, line by line, to the listeners; its colours are not kept here.
package com.intellij.execution.process;

import com.intellij.openapi.util.Key;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public class KillableColoredProcessHandler extends KillableProcessHandler {
  private final String myCommandLine;
  private final Charset myCharset;

  public KillableColoredProcessHandler(Process process, String commandLine, Charset charset) {
    super(process, commandLine, charset);
    myCommandLine = commandLine;
    myCharset = charset;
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

  @Override
  public void startNotify() {
    Thread err = read(getProcess().getErrorStream(), ProcessOutputTypes.STDERR);
    Thread out = new Thread(() -> {
      readLines(getProcess().getInputStream(), ProcessOutputTypes.STDOUT);
      try {
        err.join();
        notifyProcessTerminated(getProcess().waitFor());
      }
      catch (InterruptedException e) {
        notifyProcessTerminated(-1);
      }
    }, "process reader");
    out.setDaemon(true);
    out.start();
  }

  private Thread read(InputStream stream, Key outputType) {
    Thread thread = new Thread(() -> readLines(stream, outputType), "process reader");
    thread.setDaemon(true);
    thread.start();
    return thread;
  }

  private void readLines(InputStream stream, Key outputType) {
    try (BufferedReader in = new BufferedReader(new InputStreamReader(stream, myCharset))) {
      for (String line = in.readLine(); line != null; line = in.readLine()) {
        // A subclass that takes coloured text gets each line split at its colour escapes.
        if (this instanceof AnsiEscapeDecoder.ColoredTextAcceptor) {
          new AnsiEscapeDecoder().escapeText(line + "\n", outputType, (AnsiEscapeDecoder.ColoredTextAcceptor)this);
        }
        else {
          notifyTextAvailable(line + "\n", outputType);
        }
      }
    }
    catch (IOException ignored) {
    }
  }

  public void notifyTextAvailable(String text, Key outputType) {
    for (ProcessAdapter listener : myListeners) listener.onTextAvailable(new ProcessEvent(this, text, 0), outputType);
  }

  /** The charset the process output is decoded with. */
  public java.nio.charset.Charset getCharset() {
    return java.nio.charset.Charset.defaultCharset();
  }
}
