// Stand-in for the IDE platform's ProgressIndicator: the progress of a long task, which may be cancelled.
package com.intellij.openapi.progress;

public interface ProgressIndicator {
  boolean isCanceled();
}
