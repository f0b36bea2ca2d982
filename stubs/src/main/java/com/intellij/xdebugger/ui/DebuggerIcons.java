// Stand-in for the IDE platform's DebuggerIcons: the debugger's icons for frames and values (here: none are drawn).
package com.intellij.xdebugger.ui;

import javax.swing.Icon;

public interface DebuggerIcons {
  Icon STACK_FRAME_ICON = null;
  Icon VALUE_ICON = null;
  Icon ARRAY_VALUE_ICON = null;
  Icon PRIMITIVE_VALUE_ICON = null;
}
