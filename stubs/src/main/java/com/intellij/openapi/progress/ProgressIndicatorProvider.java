// Stand-in for the IDE platform's ProgressIndicatorProvider: the progress indicator of the running task; none runs here.
package com.intellij.openapi.progress;

public final class ProgressIndicatorProvider {
  private ProgressIndicatorProvider() {
  }

  /** Nothing here is ever cancelled. */
  public static void checkCanceled() {
  }

  public static ProgressIndicator getGlobalProgressIndicator() {
    return null;
  }
}
