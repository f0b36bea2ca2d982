// Stand-in for the IDE platform's IdeFocusManager: moves keyboard focus between components.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

import java.awt.Component;

public class IdeFocusManager {
  private static final IdeFocusManager INSTANCE = new IdeFocusManager();

  public static IdeFocusManager getInstance(Project project) {
    return INSTANCE;
  }

  public static IdeFocusManager getGlobalInstance() {
    return INSTANCE;
  }

  public static IdeFocusManager findInstance() {
    return INSTANCE;
  }

  public void requestFocus(Component c, boolean forced) {
    if (c != null) c.requestFocusInWindow();
  }

  /** Runs the action once focus has settled (here: at once). */
  public void doWhenFocusSettlesDown(Runnable runnable) {
    runnable.run();
  }
}
