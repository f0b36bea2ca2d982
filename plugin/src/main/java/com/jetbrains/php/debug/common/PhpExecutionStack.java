/*
 * Holds a fixed, caller-supplied list of frames, with the top frame at index 0, and hands them to
 * the debugger UI in one batch.
 */
package com.jetbrains.php.debug.common;

import com.intellij.xdebugger.frame.XExecutionStack;

import java.util.List;

public class PhpExecutionStack extends XExecutionStack {
  private final List<PhpStackFrame> myStackFrames;

  public PhpExecutionStack(final List<PhpStackFrame> stackFrames) {
    super("");
    myStackFrames = stackFrames;
  }

  @Override
  public PhpStackFrame getTopFrame() {
    assert myStackFrames.size() > 0;
    return myStackFrames.get(0);
  }

  @Override
  public void computeStackFrames(final int firstFrameIndex, XStackFrameContainer container) {
    // Passes the frames from firstFrameIndex on; true marks the list as complete.
    container.addStackFrames(myStackFrames.subList(firstFrameIndex, myStackFrames.size()), true);
  }
}
