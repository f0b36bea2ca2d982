// Stand-in for the IDE platform's ProcessHandler: a running process and its listeners.
package com.intellij.execution.process;

import com.intellij.openapi.util.Key;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ProcessHandler {
  protected final List<ProcessAdapter> myListeners = new CopyOnWriteArrayList<>();
  private volatile boolean myTerminated;

  public void addProcessListener(ProcessListener listener) {
    myListeners.add(listener instanceof ProcessAdapter adapter ? adapter : new Wrapper(listener));
  }

  private static final class Wrapper extends ProcessAdapter {
    private final ProcessListener listener;

    Wrapper(ProcessListener listener) {
      this.listener = listener;
    }

    @Override
    public void onTextAvailable(ProcessEvent event, Key outputType) {
      listener.onTextAvailable(event, outputType);
    }

    @Override
    public void processTerminated(ProcessEvent event) {
      listener.processTerminated(event);
    }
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

  public void removeProcessListener(ProcessListener listener) {
    myListeners.removeIf(a -> a == listener || a instanceof Wrapper w && w.listener == listener);
  }

  /** Whether the process was asked to stop and has not yet stopped; the stand-in never waits for that. */
  public boolean isProcessTerminating() {
    return false;
  }

  /** Stops watching the process; listeners hear that it ended. */
  public void detachProcess() {
    notifyProcessTerminated(0);
  }

  /** What is written to the process's input; none here. */
  public java.io.OutputStream getProcessInput() {
    return null;
  }

  /** Waits until the process has ended. */
  public synchronized void waitFor() {
    while (!myTerminated) {
      try {
        wait();
      }
      catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return;
      }
    }
  }

  /** Waits at most the given milliseconds; true when the process has ended. */
  public synchronized boolean waitFor(long timeoutMs) {
    long end = System.currentTimeMillis() + timeoutMs;
    while (!myTerminated) {
      long left = end - System.currentTimeMillis();
      if (left <= 0) return false;
      try {
        wait(left);
      }
      catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return false;
      }
    }
    return true;
  }

  /** Tells the listeners that the process ended, then wakes those waiting for it. */
  protected void notifyProcessTerminated(int exitCode) {
    for (ProcessAdapter listener : myListeners) listener.processTerminated(new ProcessEvent(this, null, exitCode));
    synchronized (this) {
      myTerminated = true;
      notifyAll();
    }
  }
}
