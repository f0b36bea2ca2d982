// Stand-in for the IDE platform's XLineBreakpointType: a kind of breakpoint set on a line of a file.
package com.intellij.xdebugger.breakpoints;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XSourcePosition;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.concurrency.Promise;
import org.jetbrains.concurrency.Promises;

import javax.swing.Icon;
import java.util.List;

public abstract class XLineBreakpointType<P extends XBreakpointProperties> extends XBreakpointType<XLineBreakpoint<P>, P> {
  protected XLineBreakpointType(@NotNull String id, @NotNull String title) {
    super(id, title);
  }

  /** Whether a breakpoint of this type may be put on the line (0-based). */
  public boolean canPutAt(@NotNull VirtualFile file, int line, @NotNull Project project) {
    return false;
  }

  public @Nullable P createBreakpointProperties(@NotNull VirtualFile file, int line) {
    return createProperties();
  }

  public String getShortText(XLineBreakpoint<P> breakpoint) {
    return getTitle();
  }

  /** Actions added to the breakpoint's right-click menu; none by default. */
  public List<? extends AnAction> getAdditionalPopupMenuActions(@NotNull XLineBreakpoint<P> breakpoint,
                                                                @Nullable XDebugSession currentSession) {
    return List.of();
  }

  /** The choices of breakpoint offered at a position; none by default. */
  public @NotNull List<? extends XLineBreakpointVariant> computeVariants(@NotNull Project project, @NotNull XSourcePosition position) {
    return List.of();
  }

  public @NotNull Promise<List<? extends XLineBreakpointVariant>> computeVariantsAsync(@NotNull Project project,
                                                                                      @NotNull XSourcePosition position) {
    return Promises.resolvedPromise(computeVariants(project, position));
  }

  /** One choice of breakpoint on a line. */
  public abstract static class XLineBreakpointVariant {
    private final XLineBreakpointType<?> myType;

    protected XLineBreakpointVariant(@NotNull XLineBreakpointType<?> type) {
      myType = type;
    }

    public @NotNull XLineBreakpointType<?> getType() {
      return myType;
    }

    public abstract @NotNull String getText();

    public abstract @Nullable Icon getIcon();

    /** The part of the line the breakpoint covers; null for the whole line. */
    public abstract @Nullable TextRange getHighlightRange();

    public abstract @Nullable XBreakpointProperties createProperties();
  }
}
