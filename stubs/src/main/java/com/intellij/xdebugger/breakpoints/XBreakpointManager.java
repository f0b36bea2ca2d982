// Stand-in for the IDE platform's XBreakpointManager: the breakpoints set in a project.
package com.intellij.xdebugger.breakpoints;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XBreakpointManager {
  /**
   * The breakpoint of the type on the line (0-based) of the file. Breakpoints are set in the
   * editor's gutter, which the stand-in lacks, so none is ever set.
   */
  public <P extends XBreakpointProperties> @Nullable XLineBreakpoint<P> findBreakpointAtLine(
    @NotNull XLineBreakpointType<P> type, @NotNull VirtualFile file, int line) {
    return null;
  }
}
