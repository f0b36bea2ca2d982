// Stand-in for the IDE platform's debugger XBreakpoint: a breakpoint the user set, with its type's properties.
package com.intellij.xdebugger.breakpoints;

import com.intellij.xdebugger.XExpression;
import com.intellij.xdebugger.XSourcePosition;
import org.jetbrains.annotations.Nullable;

public interface XBreakpoint<P extends XBreakpointProperties> {
  boolean isEnabled();

  P getProperties();

  @Nullable XSourcePosition getSourcePosition();

  /** The condition's text; null when the breakpoint always stops (as one set with no condition). */
  default @Nullable String getCondition() {
    return null;
  }

  default @Nullable XExpression getConditionExpression() {
    return null;
  }

  /** The expression whose value is logged when the breakpoint is hit; null for none (as one set with no log). */
  default @Nullable XExpression getLogExpressionObject() {
    return null;
  }

  /** The kind of breakpoint; the stand-in knows none. */
  default @Nullable XBreakpointType<?, ?> getType() {
    return null;
  }
}
