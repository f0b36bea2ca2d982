// Stand-in for the IDE platform's OSProcessHandler: starts a command line and passes its output (stdout and stderr), line
// by line, to the listeners; they hear that the process ended once all of its output was delivered.
package com.intellij.execution.process;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class OSProcessHandler extends BaseProcessHandler {
  private final Process myProcess;
  private java.nio.charset.Charset myCharset = java.nio.charset.Charset.defaultCharset();

  public OSProcessHandler(GeneralCommandLine commandLine) throws ExecutionException {
    myProcess = commandLine.createProcess();
  }

  /** A handler of a process already started. */
  public OSProcessHandler(Process process, String commandLine, java.nio.charset.Charset charset) {
    myProcess = process;
    if (charset != null) myCharset = charset;
  }

  /** How the output is read; the stand-in reads it line by line whatever they say. */
  protected com.intellij.util.io.BaseOutputReader.Options readerOptions() {
    return new com.intellij.util.io.BaseOutputReader.Options();
  }

  private volatile boolean myStartNotified;

  @Override
  public boolean isStartNotified() {
    return myStartNotified;
  }

  /** Starts reading the output, once. */
  @Override
  public synchronized void startNotify() {
    if (myStartNotified) return;
    myStartNotified = true;
    Thread err = read(myProcess.getErrorStream(), ProcessOutputTypes.STDERR);
    Thread out = read(myProcess.getInputStream(), ProcessOutputTypes.STDOUT);
    Thread waiter = new Thread(() -> {
      try {
        out.join();
        err.join();
        notifyProcessTerminated(myProcess.waitFor());
      }
      catch (InterruptedException e) {
        notifyProcessTerminated(-1);
      }
    }, "process waiter");
    waiter.setDaemon(true);
    waiter.start();
  }

  private Thread read(java.io.InputStream stream, com.intellij.openapi.util.Key outputType) {
    Thread reader = new Thread(() -> {
      try (BufferedReader in = new BufferedReader(new InputStreamReader(stream, getCharset()))) {
        for (String line = in.readLine(); line != null; line = in.readLine()) notifyLine(line + "\n", outputType);
      }
      catch (IOException ignored) {
      }
    }, "process reader");
    reader.setDaemon(true);
    reader.start();
    return reader;
  }

  /** Hands one line of the output to the listeners. */
  protected void notifyLine(String line, com.intellij.openapi.util.Key outputType) {
    notifyTextAvailable(line, outputType);
  }

  /** The process's standard input. */
  @Override
  public java.io.OutputStream getProcessInput() {
    return myProcess.getOutputStream();
  }

  @Override
  public void destroyProcess() {
    myProcess.destroy();
  }

  /** The charset the process output is decoded with. */
  public java.nio.charset.Charset getCharset() {
    return myCharset;
  }

  public Process getProcess() {
    return myProcess;
  }

  /** The exit code once the process ended, else null. */
  public Integer getExitCode() {
    return myProcess.isAlive() ? null : myProcess.exitValue();
  }

}
