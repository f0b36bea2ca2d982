// Stand-in for the IDE platform's debugger XLineBreakpoint: a breakpoint on a line of a file (0-based).
package com.intellij.xdebugger.breakpoints;

public interface XLineBreakpoint<P extends XBreakpointProperties> extends XBreakpoint<P> {
  int getLine();

  String getFileUrl();
}
