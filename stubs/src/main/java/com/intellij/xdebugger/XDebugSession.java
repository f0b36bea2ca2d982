// Stand-in for the IDE platform's XDebugSession: one running debug session.
package com.intellij.xdebugger;

import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.xdebugger.breakpoints.XBreakpoint;
import com.intellij.xdebugger.breakpoints.XLineBreakpoint;
import com.intellij.xdebugger.frame.XSuspendContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public interface XDebugSession {
  @NotNull Project getProject();

  @NotNull XDebugProcess getDebugProcess();

  /** Where the session is suspended; null while it runs. */
  @Nullable XSourcePosition getCurrentPosition();

  @Nullable XSourcePosition getTopFramePosition();

  @Nullable com.intellij.xdebugger.frame.XStackFrame getCurrentStackFrame();

  @Nullable XSuspendContext getSuspendContext();

  boolean isSuspended();

  boolean isStopped();

  void resume();

  /** The step buttons: the session runs again and its process takes the step from the stop. */
  void stepOver(boolean ignoreBreakpoints);

  void stepInto();

  void stepOut();

  void stop();

  /** The program stopped (after a step or pause) in the given context. */
  void positionReached(@NotNull XSuspendContext suspendContext);

  /**
   * The program stopped at a breakpoint; @return whether the session stays suspended (false: the
   * caller resumes).
   */
  boolean breakpointReached(@NotNull XBreakpoint<?> breakpoint, @Nullable String evaluatedLogExpression,
                            @NotNull XSuspendContext suspendContext);

  void addSessionListener(@NotNull XDebugSessionListener listener);

  void removeSessionListener(@NotNull XDebugSessionListener listener);

  void setPauseActionSupported(boolean isSupported);

  @NotNull RunContentDescriptor getRunContentDescriptor();

  @Nullable ConsoleView getConsoleView();

  void rebuildViews();

  void updateBreakpointPresentation(@NotNull XLineBreakpoint<?> breakpoint, @Nullable Icon icon, @Nullable String errorMessage);

  void reportMessage(@NotNull String message, @NotNull MessageType type);
}
