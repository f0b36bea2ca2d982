// Stand-in for the IDE platform's XDebugSession: one running debug session.
package com.intellij.xdebugger;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface XDebugSession {
  @NotNull Project getProject();

  /** Where the session is suspended; null while it runs. */
  @Nullable XSourcePosition getCurrentPosition();

  @Nullable XSourcePosition getTopFramePosition();

  @Nullable com.intellij.xdebugger.frame.XStackFrame getCurrentStackFrame();

  void resume();

  void reportMessage(@NotNull String message, @NotNull MessageType type);
}
