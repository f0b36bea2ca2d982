// Stand-in for the IDE platform's DebuggerUIUtil: finds the debug session an action is invoked in.
package com.intellij.xdebugger.impl.ui;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebuggerManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DebuggerUIUtil {
  private DebuggerUIUtil() {
  }

  /** The project's current session: without debugger windows, that is the one the action runs in. */
  public static @Nullable XDebugSession getSession(@NotNull AnActionEvent e) {
    Project project = e.getProject();
    return project == null ? null : XDebuggerManager.getInstance(project).getCurrentSession();
  }
}
