// Stand-in for the IDE platform's BackgroundableProcessIndicator: the status bar progress of a background task.
package com.intellij.openapi.progress.impl;

import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;

public class BackgroundableProcessIndicator implements ProgressIndicator {
  private volatile boolean myCanceled;

  public BackgroundableProcessIndicator(Task.Backgroundable task) {
  }

  @Override
  public boolean isCanceled() {
    return myCanceled;
  }

  @Override
  public void cancel() {
    myCanceled = true;
  }
}
