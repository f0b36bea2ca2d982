// Stand-in for the IDE platform's ProgressIndicatorProvider: the progress indicator of the running task; none runs here.
package com.intellij.openapi.progress;

public final class ProgressIndicatorProvider {
  private ProgressIndicatorProvider() {
  }

  public static ProgressIndicator getGlobalProgressIndicator() {
    return null;
  }

  /** Nothing is ever cancelled here. */
  public static void checkCanceled() {
  }
}
