// Stand-in for the IDE platform's ProgressManager: runs work under a progress indicator.
package com.intellij.openapi.progress;

import com.intellij.openapi.progress.util.StatusBarProgress;

public class ProgressManager {
  private static final ProgressManager INSTANCE = new ProgressManager();

  public static ProgressManager getInstance() {
    return INSTANCE;
  }

  public void runProcess(Runnable process, ProgressIndicator progress) {
    if (progress instanceof StatusBarProgress) ((StatusBarProgress)progress).start();
    try {
      process.run();
    }
    finally {
      if (progress instanceof StatusBarProgress) ((StatusBarProgress)progress).stop();
    }
  }
}
