// Stand-in for the IDE platform's XBreakpointCustomPropertiesPanel: a breakpoint type's own settings panel in the breakpoints dialog.
package com.intellij.xdebugger.breakpoints.ui;

import com.intellij.xdebugger.breakpoints.XBreakpoint;

public abstract class XBreakpointCustomPropertiesPanel<B extends XBreakpoint<?>> {
}
