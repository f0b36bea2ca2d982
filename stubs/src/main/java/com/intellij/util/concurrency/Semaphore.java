// Stand-in for the IDE platform's Semaphore: a counter that waitFor blocks on until it is back at zero.
package com.intellij.util.concurrency;

public class Semaphore {
  private int myPermits;

  public Semaphore() {
  }

  public Semaphore(int permits) {
    myPermits = permits;
  }

  public synchronized void down() {
    myPermits++;
  }

  public synchronized void up() {
    if (myPermits > 0) myPermits--;
    notifyAll();
  }

  public synchronized boolean isUp() {
    return myPermits == 0;
  }

  public synchronized void waitFor() {
    while (myPermits > 0) {
      try {
        wait();
      }
      catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return;
      }
    }
  }

  /** Waits at most the given milliseconds; true when the counter reached zero. */
  public synchronized boolean waitFor(long timeoutMs) {
    long end = System.currentTimeMillis() + timeoutMs;
    while (myPermits > 0) {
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
}
