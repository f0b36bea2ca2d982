// Stand-in for the IDE platform's XBreakpointManager: the breakpoints set in a project; they are kept, as the editor's gutter
// and the breakpoints dialog set them, and handed to each debug session that starts.
package com.intellij.xdebugger.breakpoints;

import com.intellij.openapi.vfs.VirtualFile;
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
      public @NotNull XBreakpointType<?, ?> getType() {
        return type;
      }
    };
    myBreakpoints.add(breakpoint);
    @SuppressWarnings("unchecked") T result = (T)breakpoint;
    return result;
  }

  private final java.util.List<XBreakpoint<?>> myBreakpoints = new java.util.concurrent.CopyOnWriteArrayList<>();

  /** Sets an enabled line breakpoint of the type, with no condition, on the line (0-based) of the file at the URL. */
  public <P extends XBreakpointProperties> @NotNull XLineBreakpoint<P> addLineBreakpoint(@NotNull XLineBreakpointType<P> type,
                                                                                       @NotNull String fileUrl, int line, @Nullable P properties) {
    XLineBreakpoint<P> breakpoint = new XLineBreakpoint<>() {
      @Override
      public int getLine() {
        return line;
      }

      @Override
      public String getFileUrl() {
        return fileUrl;
      }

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
        return com.intellij.xdebugger.XDebuggerUtil.getInstance()
          .createPosition(com.intellij.openapi.vfs.VirtualFileManager.getInstance().findFileByUrl(fileUrl), line);
      }

      @Override
      public @NotNull XBreakpointType<?, ?> getType() {
        return type;
      }
    };
    myBreakpoints.add(breakpoint);
    return breakpoint;
  }

  /** Every breakpoint set in the project. */
  public XBreakpoint<?> @NotNull [] getAllBreakpoints() {
    return myBreakpoints.toArray(new XBreakpoint<?>[0]);
  }

  /** The breakpoint of the type on the line (0-based) of the file, or null. */
  @SuppressWarnings("unchecked")
  public <P extends XBreakpointProperties> @Nullable XLineBreakpoint<P> findBreakpointAtLine(
    @NotNull XLineBreakpointType<P> type, @NotNull VirtualFile file, int line) {
    for (XBreakpoint<?> breakpoint : myBreakpoints) {
      if (breakpoint instanceof XLineBreakpoint<?> lineBreakpoint && lineBreakpoint.getType() == type && lineBreakpoint.getLine() == line &&
          file.getUrl().equals(lineBreakpoint.getFileUrl())) {
        return (XLineBreakpoint<P>)lineBreakpoint;
      }
    }
    return null;
  }
}
