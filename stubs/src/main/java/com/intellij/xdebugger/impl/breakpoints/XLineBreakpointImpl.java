// Stand-in for the IDE platform's XLineBreakpointImpl: a line breakpoint whose line can be moved.
package com.intellij.xdebugger.impl.breakpoints;

import com.intellij.xdebugger.breakpoints.XBreakpointProperties;
import com.intellij.xdebugger.breakpoints.XLineBreakpoint;

public abstract class XLineBreakpointImpl<P extends XBreakpointProperties> implements XLineBreakpoint<P> {
  private int myLine;

  protected XLineBreakpointImpl(int line) {
    myLine = line;
  }

  @Override
  public int getLine() {
    return myLine;
  }

  /** Moves the breakpoint to another line (0-based), e.g. where the debugger really stops. */
  public void setLine(int line) {
    myLine = line;
  }
}
