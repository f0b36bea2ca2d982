// Stand-in for the IDE platform's BaseRemoteProcessHandler: passes the output of a remote process,
// line by line, to the listeners.
package com.intellij.remote;

import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.openapi.util.Key;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public class BaseRemoteProcessHandler<T extends RemoteProcess> extends ProcessHandler {
  protected final T myProcess;
  protected final String myCommandLine;
  private final Charset myCharset;

  public BaseRemoteProcessHandler(T process, String commandLine, Charset charset) {
    myProcess = process;
    myCommandLine = commandLine;
    myCharset = charset;
  }

  public T getProcess() {
    return myProcess;
  }

  public String getCommandLine() {
    return myCommandLine;
  }

  /**
   * This stub starts the two reader threads without calling super.startNotify(), so listeners get
   * no start event, unlike the platform's ProcessHandler.startNotify, which tells each listener
   * that the process has started.
   */
  @Override
  public void startNotify() {
    Thread err = read(myProcess.getErrorStream(), ProcessOutputTypes.STDERR);
    Thread reader = new Thread(() -> {
      readLines(myProcess.getInputStream(), ProcessOutputTypes.STDOUT);
      try {
        err.join();
        notifyProcessTerminated(myProcess.waitFor());
      }
      catch (InterruptedException e) {
        notifyProcessTerminated(-1);
      }
    }, "remote process reader");
    reader.setDaemon(true);
    reader.start();
  }

  private Thread read(InputStream stream, Key outputType) {
    Thread thread = new Thread(() -> readLines(stream, outputType), "remote process reader");
    thread.setDaemon(true);
    thread.start();
    return thread;
  }

  private void readLines(InputStream stream, Key outputType) {
    try (BufferedReader in = new BufferedReader(new InputStreamReader(stream, myCharset))) {
      for (String line = in.readLine(); line != null; line = in.readLine()) notifyTextAvailable(line + "\n", outputType);
    }
    catch (IOException ignored) {
    }
  }

  public void notifyTextAvailable(String text, Key outputType) {
    for (ProcessAdapter listener : myListeners) listener.onTextAvailable(new ProcessEvent(this, text, 0), outputType);
  }

  @Override
  public void destroyProcess() {
    myProcess.destroy();
  }
}
