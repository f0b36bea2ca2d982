// Stand-in for the IDE platform's ApplicationManager: the one application; actions run at once on the caller's thread.
package com.intellij.openapi.application;

import org.jetbrains.annotations.NotNull;

public class ApplicationManager {
  private static final Application ourApplication = Runnable::run;

  public static @NotNull Application getApplication() {
    return ourApplication;
  }
}
