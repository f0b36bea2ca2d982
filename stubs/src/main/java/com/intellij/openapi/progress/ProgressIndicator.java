// Stand-in for the IDE platform's ProgressIndicator: progress and cancellation of running work.
package com.intellij.openapi.progress;

public interface ProgressIndicator {
  boolean isRunning();

  void cancel();

  boolean isCanceled();

  void setFraction(double fraction);

  default void checkCanceled() {
    if (isCanceled()) throw new ProcessCanceledException();
  }
}
