// Stand-in for the IDE platform's ProcessHandler: a running process and its listeners.
package com.intellij.execution.process;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ProcessHandler {
  protected final List<ProcessAdapter> myListeners = new CopyOnWriteArrayList<>();
  private volatile boolean myTerminated;

  public void addProcessListener(ProcessAdapter listener) {
    myListeners.add(listener);
  }

  public abstract void startNotify();

  public abstract void destroyProcess();

  public boolean isProcessTerminated() {
    return myTerminated;
  }

  protected void notifyTextAvailable(String text) {
    for (ProcessAdapter listener : myListeners) listener.onTextAvailable(new ProcessEvent(this, text, 0), ProcessOutputTypes.STDOUT);
  }

  protected void notifyProcessTerminated(int exitCode) {
    myTerminated = true;
    for (ProcessAdapter listener : myListeners) listener.processTerminated(new ProcessEvent(this, null, exitCode));
  }
}
