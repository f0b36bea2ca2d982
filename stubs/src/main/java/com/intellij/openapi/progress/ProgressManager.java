// Stand-in for the IDE platform's ProgressManager: runs work under a progress indicator.
package com.intellij.openapi.progress;

import com.intellij.openapi.progress.util.StatusBarProgress;

public class ProgressManager {
  private static final ProgressManager INSTANCE = new ProgressManager();

  public static ProgressManager getInstance() {
    return INSTANCE;
  }

  // Nothing here is ever cancelled.
  public static void checkCanceled() {
  }

  // Runs the task at once with an indicator nobody cancels.
  public void run(Task task) {
    task.run(() -> false);
  }

  // Runs the work at once; true as it was not cancelled.
  public boolean runProcessWithProgressSynchronously(Runnable process, String title, boolean canBeCanceled,
                                                     com.intellij.openapi.project.Project project) {
    return runProcessWithProgressSynchronously(process, title, canBeCanceled, project, null);
  }

  // Runs the work at once; true as it was not cancelled.
  public boolean runProcessWithProgressSynchronously(Runnable process, String title, boolean canBeCanceled,
                                                     com.intellij.openapi.project.Project project, javax.swing.JComponent parent) {
    process.run();
    return true;
  }

  // Computes the value at once (nothing is cancelled here).
  public <T, E extends Exception> T runProcessWithProgressSynchronously(com.intellij.openapi.util.ThrowableComputable<T, E> process,
                                                                       String title, boolean canBeCanceled,
                                                                       com.intellij.openapi.project.Project project) throws E {
    return process.compute();
  }

  // No task runs under an indicator here.
  public boolean hasProgressIndicator() {
    return false;
  }

  public ProgressIndicator getProgressIndicator() {
    return null;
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

  public void runProcessWithProgressAsynchronously(Task.Backgroundable task, ProgressIndicator progressIndicator) {
  }

  /** Shows the text on the current progress, if there is one. */
  public static void progress(String text) {
    ProgressIndicator indicator = getInstance().getProgressIndicator();
    if (indicator != null) indicator.setText(text);
  }
}
