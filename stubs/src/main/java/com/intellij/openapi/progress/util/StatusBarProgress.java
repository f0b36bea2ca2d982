// Stand-in for the IDE platform's StatusBarProgress: a progress indicator shown in the status bar.
package com.intellij.openapi.progress.util;

import com.intellij.openapi.progress.ProgressIndicator;

/**
 * start clears any earlier cancel; the fraction is only stored, and nothing is displayed.
 */
public class StatusBarProgress implements ProgressIndicator {
  private volatile boolean myRunning;
  private volatile boolean myCanceled;
  private volatile double myFraction;

  public void start() {
    myRunning = true;
    myCanceled = false;
  }

  public void stop() {
    myRunning = false;
  }

  public boolean isRunning() {
    return myRunning;
  }

  public void cancel() {
    myCanceled = true;
  }

  public boolean isCanceled() {
    return myCanceled;
  }

  public void setFraction(double fraction) {
    myFraction = fraction;
  }

  public double getFraction() {
    return myFraction;
  }
}
