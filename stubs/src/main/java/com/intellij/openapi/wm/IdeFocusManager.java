// Stand-in for the IDE platform's IdeFocusManager: moves keyboard focus to a component.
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

  public void requestFocus(Component component, boolean forced) {
    if (component != null) component.requestFocusInWindow();
  }

  /** Runs the action once focus requests have been handled (at once here). */
  public void doWhenFocusSettlesDown(Runnable runnable) {
    runnable.run();
  }
}
