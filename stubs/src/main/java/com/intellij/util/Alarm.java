// Stand-in for the IDE platform's Alarm: runs requests after a delay, on a shared pool of daemon threads (the host has no
// UI thread), one request of an alarm at a time; the requests still waiting are dropped when the alarm is cancelled or disposed.
package com.intellij.util;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.util.Disposer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.JComponent;

public class Alarm implements Disposable {
  private static final ScheduledThreadPoolExecutor ourExecutor = new ScheduledThreadPoolExecutor(4, runnable -> {
    Thread thread = new Thread(runnable, "alarm");
    thread.setDaemon(true);
    return thread;
  });

  /** The requests of every alarm that have not ended: a request that a worker has taken is in the queue no more, and counts as
   * active only once it begins. */
  private static final java.util.Set<ScheduledFuture<?>> ourPending = java.util.concurrent.ConcurrentHashMap.newKeySet();

  static {
    ourExecutor.setRemoveOnCancelPolicy(true);
  }

  private static boolean busy() {
    ourPending.removeIf(ScheduledFuture::isDone);
    return !ourPending.isEmpty();
  }

  /** Waits (five seconds at most) until no request of any alarm waits or runs: the host's user so lets the delayed updates that
   * a dialog and typing into it start land before pressing OK. True when there were requests and all have ended. */
  public static boolean awaitIdle() {
    long end = System.currentTimeMillis() + 5_000;
    boolean waited = false;
    while (busy() && System.currentTimeMillis() < end) {
      waited = true;
      try {
        Thread.sleep(10);
      }
      catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return false;
      }
    }
    return waited && !busy();
  }

  /** Waits (five seconds at most) until the requests that wait now and those that run have ended, not for those added since
   * (a request that adds itself again polls, e.g. a debug process for its connection): what they were given lands first. */
  public static void awaitQueued() {
    List<Runnable> queued = new ArrayList<>(ourExecutor.getQueue());
    long end = System.currentTimeMillis() + 5_000;
    while ((queued.stream().anyMatch(request -> !((ScheduledFuture<?>)request).isDone()) || ourExecutor.getActiveCount() > 0) &&
           System.currentTimeMillis() < end) {
      try {
        Thread.sleep(10);
      }
      catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return;
      }
    }
  }

  private final List<ScheduledFuture<?>> myRequests = new ArrayList<>();
  private final Object myRunLock = new Object();
  private volatile boolean myDisposedFlag;

  /** Which thread runs the requests. */
  public enum ThreadToUse {
    SWING_THREAD, POOLED_THREAD, SHARED_THREAD
  }

  public Alarm() {
  }

  public Alarm(Disposable parentDisposable) {
    Disposer.register(parentDisposable, this);
  }

  public Alarm(ThreadToUse threadToUse) {
  }

  public Alarm(ThreadToUse threadToUse, Disposable parentDisposable) {
    this(parentDisposable);
  }

  public void addRequest(Runnable request, long delayMillis) {
    synchronized (myRequests) {
      if (myDisposedFlag) return;
      myRequests.removeIf(ScheduledFuture::isDone);
      ScheduledFuture<?> future = ourExecutor.schedule(() -> {
        synchronized (myRunLock) {
          request.run();
        }
      }, delayMillis, TimeUnit.MILLISECONDS);
      myRequests.add(future);
      ourPending.add(future);
    }
  }

  public void addRequest(Runnable request, long delayMillis, ModalityState modalityState) {
    addRequest(request, delayMillis);
  }

  /** A request that runs once the activation component is shown: the host shows no components, so after the delay. */
  public void addComponentRequest(Runnable request, int delayMillis) {
    addRequest(request, delayMillis);
  }

  public void setActivationComponent(JComponent component) {
  }

  public int getActiveRequestCount() {
    synchronized (myRequests) {
      myRequests.removeIf(ScheduledFuture::isDone);
      return myRequests.size();
    }
  }

  public int cancelAllRequests() {
    synchronized (myRequests) {
      int count = 0;
      for (ScheduledFuture<?> request : myRequests) {
        if (request.cancel(false)) count++;
      }
      myRequests.clear();
      return count;
    }
  }

  @Override
  public void dispose() {
    myDisposedFlag = true;
    cancelAllRequests();
  }

  public boolean isDisposed() {
    return myDisposedFlag;
  }

  public void addRequest(Runnable request, int delayMillis) {
    addRequest(request, (long)delayMillis);
  }

  /** An alarm whose requests run in the coroutine scope (ended with it). */
  public Alarm(kotlinx.coroutines.CoroutineScope coroutineScope) {
  }
}
