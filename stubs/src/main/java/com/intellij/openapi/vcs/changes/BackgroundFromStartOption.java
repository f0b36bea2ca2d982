// Stand-in for the IDE platform's BackgroundFromStartOption: a task that runs in the background from its start.
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.progress.PerformInBackgroundOption;

public final class BackgroundFromStartOption {
  private BackgroundFromStartOption() {
  }

  public static PerformInBackgroundOption getInstance() {
    return PerformInBackgroundOption.ALWAYS_BACKGROUND;
  }
}
