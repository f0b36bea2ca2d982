// Stand-in for the IDE platform's Alarm: runs requests after a delay on the UI thread (here: requests are kept, never run).
package com.intellij.util;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ModalityState;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

public class Alarm implements Disposable {
  private final List<Runnable> myRequests = new ArrayList<>();

  /** Which thread runs the requests. */
  public enum ThreadToUse {
    SWING_THREAD, POOLED_THREAD, SHARED_THREAD
  }

  public Alarm() {
  }

  public Alarm(Disposable parentDisposable) {
  }

  public Alarm(ThreadToUse threadToUse) {
  }

  public Alarm(ThreadToUse threadToUse, Disposable parentDisposable) {
  }

  public void addRequest(Runnable request, long delayMillis) {
    myRequests.add(request);
  }

  public void addRequest(Runnable request, long delayMillis, ModalityState modalityState) {
    myRequests.add(request);
  }

  /** A request that would run once the activation component is shown. */
  public void addComponentRequest(Runnable request, int delayMillis) {
    myRequests.add(request);
  }

  public void setActivationComponent(JComponent component) {
  }

  public int getActiveRequestCount() {
    return myRequests.size();
  }

  public int cancelAllRequests() {
    int count = myRequests.size();
    myRequests.clear();
    return count;
  }

  @Override
  public void dispose() {
    cancelAllRequests();
  }

  private boolean myDisposedFlag;

  public boolean isDisposed() {
    return myDisposedFlag;
  }

  public void addRequest(Runnable request, int delayMillis) {
    myRequests.add(request);
  }

  /** An alarm whose requests run in the coroutine scope (ended with it). */
  public Alarm(kotlinx.coroutines.CoroutineScope coroutineScope) {
  }
}
