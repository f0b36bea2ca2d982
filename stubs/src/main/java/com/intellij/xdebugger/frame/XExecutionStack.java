// Stand-in for the IDE platform's XExecutionStack: the call stack of one thread of a suspended program.
package com.intellij.xdebugger.frame;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public abstract class XExecutionStack {
  private final String myDisplayName;

  protected XExecutionStack(@NotNull String displayName) {
    myDisplayName = displayName;
  }

  public final @NotNull String getDisplayName() {
    return myDisplayName;
  }

  public abstract @Nullable XStackFrame getTopFrame();

  public abstract void computeStackFrames(int firstFrameIndex, XStackFrameContainer container);

  /** Receives the frames of a stack. */
  public interface XStackFrameContainer {
    void addStackFrames(@NotNull List<? extends XStackFrame> stackFrames, boolean last);
  }
}
