// Stand-in for the IDE platform's ProcessHandler: a running process and its listeners.
package com.intellij.execution.process;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ProcessHandler {
  private final List<ProcessListener> myListeners = new CopyOnWriteArrayList<>();

  public void addProcessListener(ProcessListener listener) {
    myListeners.add(listener);
  }

  public abstract void startNotify();

  protected void notifyProcessTerminated(int exitCode) {
    ProcessEvent event = new ProcessEvent(this, exitCode);
    for (ProcessListener listener : myListeners) listener.processTerminated(event);
  }
}
