// Stand-in for the IDE platform's debugger XBreakpoint: a breakpoint the user set, with its type's properties.
package com.intellij.xdebugger.breakpoints;

public interface XBreakpoint<P extends XBreakpointProperties> {
  boolean isEnabled();

  P getProperties();
}
