// Stand-in for the IDE platform's AppUIUtil: UI-thread helpers; here actions run at once.
package com.intellij.ui;

import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public final class AppUIUtil {
  private AppUIUtil() {
  }

  public static void invokeLaterIfProjectAlive(@NotNull Project project, @NotNull Runnable runnable) {
    if (!project.isDisposed()) runnable.run();
  }

  /** Runs the action on the UI thread; the stand-in runs it at once. */
  public static void invokeOnEdt(@NotNull Runnable runnable) {
    runnable.run();
  }
}
