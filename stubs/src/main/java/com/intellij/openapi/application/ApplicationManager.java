// Stand-in for the IDE platform's ApplicationManager: gives the running application.
package com.intellij.openapi.application;

public final class ApplicationManager {
  private static final Application APPLICATION = new Application() {
  };

  private ApplicationManager() {
  }

  public static Application getApplication() {
    return APPLICATION;
  }
}
