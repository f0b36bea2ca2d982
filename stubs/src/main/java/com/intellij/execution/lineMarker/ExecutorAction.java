// Stand-in for the IDE platform's ExecutorAction: the run/debug actions offered at a run marker (here: none, no executors are registered).
package com.intellij.execution.lineMarker;

import com.intellij.openapi.actionSystem.AnAction;

public final class ExecutorAction {
  private ExecutorAction() {
  }

  public static AnAction[] getActions() {
    return new AnAction[0];
  }

  public static AnAction[] getActions(int order) {
    return new AnAction[0];
  }
}
