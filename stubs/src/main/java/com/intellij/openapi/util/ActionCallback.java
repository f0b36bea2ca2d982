// Stand-in for the IDE platform's ActionCallback: reports that some work finished or was rejected.
package com.intellij.openapi.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Settles once, as done or rejected: the first outcome wins and runs its queued handlers; handlers
 * added later for that outcome run at once.
 */
public class ActionCallback {
  private Boolean myResult;
  private final List<Runnable> myDone = new ArrayList<>();
  private final List<Runnable> myRejected = new ArrayList<>();

  public synchronized ActionCallback setDone() {
    if (myResult == null) {
      myResult = true;
      myDone.forEach(Runnable::run);
    }
    return this;
  }

  public synchronized ActionCallback setRejected() {
    if (myResult == null) {
      myResult = false;
      myRejected.forEach(Runnable::run);
    }
    return this;
  }

  public synchronized boolean isDone() {
    return Boolean.TRUE.equals(myResult);
  }

  public synchronized boolean isRejected() {
    return Boolean.FALSE.equals(myResult);
  }

  public synchronized boolean isProcessed() {
    return myResult != null;
  }

  /** Passes this callback's outcome on to the other one. */
  public ActionCallback notify(ActionCallback child) {
    return doWhenDone(child::setDone).doWhenRejected(child::setRejected);
  }

  public synchronized ActionCallback doWhenDone(Runnable runnable) {
    if (isDone()) runnable.run();
    else myDone.add(runnable);
    return this;
  }

  public synchronized ActionCallback doWhenRejected(Runnable runnable) {
    if (isRejected()) runnable.run();
    else myRejected.add(runnable);
    return this;
  }

  public static class Done extends ActionCallback {
    public Done() {
      setDone();
    }
  }
}
