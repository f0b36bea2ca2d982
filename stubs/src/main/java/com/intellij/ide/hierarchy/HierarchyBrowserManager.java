// Stand-in for the IDE platform's HierarchyBrowserManager: the options shared by the hierarchy views.
package com.intellij.ide.hierarchy;

import com.intellij.openapi.project.Project;

public class HierarchyBrowserManager {
  public static class State {
    public boolean IS_AUTOSCROLL_TO_SOURCE;
    public boolean SORT_ALPHABETICALLY;
    public boolean HIDE_CLASSES_WHERE_METHOD_NOT_IMPLEMENTED;
  }

  private static final HierarchyBrowserManager INSTANCE = new HierarchyBrowserManager();
  private final State myState = new State();

  public static HierarchyBrowserManager getInstance(Project project) {
    return INSTANCE;
  }

  public State getState() {
    return myState;
  }
}
