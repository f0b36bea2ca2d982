// Stand-in for the IDE platform's XBreakpointManager: the breakpoints set in a project.
package com.intellij.xdebugger.breakpoints;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.xdebugger.XExpression;
import com.intellij.xdebugger.XSourcePosition;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XBreakpointManager {
  /** Adds an enabled breakpoint of the type, with no condition, that stands in no file. */
  public <T extends XBreakpoint<P>, P extends XBreakpointProperties> @NotNull T addBreakpoint(
    @NotNull XBreakpointType<T, P> type, @Nullable P properties) {
    XBreakpoint<P> breakpoint = new XBreakpoint<>() {
      @Override
      public boolean isEnabled() {
        return true;
      }

      @Override
      public P getProperties() {
        return properties;
      }

      @Override
      public @Nullable XSourcePosition getSourcePosition() {
        return null;
      }

      @Override
      public @Nullable String getCondition() {
        return null;
      }

      @Override
      public @Nullable XExpression getConditionExpression() {
        return null;
      }

      @Override
      public @Nullable XExpression getLogExpressionObject() {
        return null;
      }
    };
    @SuppressWarnings("unchecked") T result = (T)breakpoint;
    return result;
  }

  /**
   * The breakpoint of the type on the line (0-based) of the file. Line breakpoints are set in the
   * editor's gutter, which the stand-in lacks, so none is ever found.
   */
  public <P extends XBreakpointProperties> @Nullable XLineBreakpoint<P> findBreakpointAtLine(
    @NotNull XLineBreakpointType<P> type, @NotNull VirtualFile file, int line) {
    return null;
  }
}
