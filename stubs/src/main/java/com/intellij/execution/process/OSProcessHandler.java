// Stand-in for the IDE platform's OSProcessHandler: starts a command line and passes its output, line by line, to the listeners.
package com.intellij.execution.process;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class OSProcessHandler extends BaseProcessHandler {
  private final Process myProcess;

  public OSProcessHandler(GeneralCommandLine commandLine) throws ExecutionException {
    myProcess = commandLine.createProcess();
  }

  /** A handler of a process already started. */
  public OSProcessHandler(Process process, String commandLine, java.nio.charset.Charset charset) {
    myProcess = process;
  }

  /** How the output is read; the stand-in reads it line by line whatever they say. */
  protected com.intellij.util.io.BaseOutputReader.Options readerOptions() {
    return new com.intellij.util.io.BaseOutputReader.Options();
  }

  @Override
  public void startNotify() {
    Thread reader = new Thread(() -> {
      try (BufferedReader in = new BufferedReader(new InputStreamReader(myProcess.getInputStream(), getCharset()))) {
        for (String line = in.readLine(); line != null; line = in.readLine()) notifyTextAvailable(line + "\n");
        notifyProcessTerminated(myProcess.waitFor());
      }
      catch (IOException | InterruptedException e) {
        notifyProcessTerminated(-1);
      }
    }, "process reader");
    reader.setDaemon(true);
    reader.start();
  }

  @Override
  public void destroyProcess() {
    myProcess.destroy();
  }

  /** The charset the process output is decoded with. */
  public java.nio.charset.Charset getCharset() {
    return java.nio.charset.Charset.defaultCharset();
  }

  public Process getProcess() {
    return myProcess;
  }

  /** The exit code once the process ended, else null. */
  public Integer getExitCode() {
    return myProcess.isAlive() ? null : myProcess.exitValue();
  }

  /** Waits up to timeout milliseconds; true when the process ended. */
  public boolean waitFor(long timeoutInMilliseconds) {
    try {
      return myProcess.waitFor(timeoutInMilliseconds, java.util.concurrent.TimeUnit.MILLISECONDS);
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return false;
    }
  }
}
