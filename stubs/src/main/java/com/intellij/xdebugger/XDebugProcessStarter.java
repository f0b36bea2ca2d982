// Stand-in for the IDE platform's XDebugProcessStarter: makes the debug process once its session exists.
package com.intellij.xdebugger;

import com.intellij.execution.ExecutionException;
import org.jetbrains.annotations.NotNull;

public abstract class XDebugProcessStarter {
  public abstract @NotNull XDebugProcess start(@NotNull XDebugSession session) throws ExecutionException;
}
