// Stand-in for the IDE platform's ProgressWrapper: an indicator that follows another one's cancellation.
package com.intellij.openapi.progress.util;

import com.intellij.openapi.progress.ProgressIndicator;

/**
 * Forwards cancel, isCanceled and isRunning to the wrapped indicator; wrap(null) gives null.
 */
public class ProgressWrapper implements ProgressIndicator {
  private final ProgressIndicator myOriginal;

  protected ProgressWrapper(ProgressIndicator original) {
    myOriginal = original;
  }

  public static ProgressWrapper wrap(ProgressIndicator indicator) {
    return indicator == null ? null : new ProgressWrapper(indicator);
  }

  @Override
  public boolean isCanceled() {
    return myOriginal.isCanceled();
  }

  @Override
  public boolean isRunning() {
    return myOriginal.isRunning();
  }

  @Override
  public void cancel() {
    myOriginal.cancel();
  }
}
