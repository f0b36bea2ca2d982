// Stand-in for the IDE platform's ApplicationManagerEx: facts about how the application runs (here: never in an integration test).
package com.intellij.openapi.application.ex;

import com.intellij.openapi.application.ApplicationManager;

public class ApplicationManagerEx extends ApplicationManager {
  public static boolean isInIntegrationTest() {
    return false;
  }


  private static final ApplicationEx ourApplicationEx = Runnable::run;

  public static ApplicationEx getApplicationEx() {
    return ourApplicationEx;
  }
}
