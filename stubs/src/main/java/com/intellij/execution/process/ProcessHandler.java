// Stand-in for the IDE platform's ProcessHandler: a running process and its listeners.
package com.intellij.execution.process;

import com.intellij.openapi.util.Key;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ProcessHandler {
  protected final List<ProcessAdapter> myListeners = new CopyOnWriteArrayList<>();
  private volatile boolean myTerminated;

  public void addProcessListener(ProcessListener listener) {
    myListeners.add(listener instanceof ProcessAdapter adapter ? adapter : new ProcessAdapter() {
      @Override
      public void onTextAvailable(ProcessEvent event, Key outputType) {
        listener.onTextAvailable(event, outputType);
      }

      @Override
      public void processTerminated(ProcessEvent event) {
        listener.processTerminated(event);
      }
    });
  }

  public abstract void startNotify();

  public abstract void destroyProcess();

  /** Whether startNotify has run; handlers that track it say so. */
  public boolean isStartNotified() {
    return false;
  }

  public boolean isProcessTerminated() {
    return myTerminated;
  }

  protected void notifyTextAvailable(String text) {
    notifyTextAvailable(text, ProcessOutputTypes.STDOUT);
  }

  public void notifyTextAvailable(String text, Key outputType) {
    for (ProcessAdapter listener : myListeners) listener.onTextAvailable(new ProcessEvent(this, text, 0), outputType);
  }

  protected void notifyProcessTerminated(int exitCode) {
    myTerminated = true;
    for (ProcessAdapter listener : myListeners) listener.processTerminated(new ProcessEvent(this, null, exitCode));
  }
}
