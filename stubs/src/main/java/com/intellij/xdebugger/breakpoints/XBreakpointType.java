// Stand-in for the IDE platform's XBreakpointType: a kind of breakpoint (line, exception, method) with its properties.
package com.intellij.xdebugger.breakpoints;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import javax.swing.JComponent;

public abstract class XBreakpointType<B extends XBreakpoint<P>, P extends XBreakpointProperties> {
  public static final ExtensionPointName<XBreakpointType<?, ?>> EXTENSION_POINT_NAME =
    new ExtensionPointName<>("com.intellij.xdebugger.breakpointType");

  private final String myId;
  private final String myTitle;

  protected XBreakpointType(@NotNull String id, @NotNull String title) {
    myId = id;
    myTitle = title;
  }

  public final @NotNull String getId() {
    return myId;
  }

  public @NotNull String getTitle() {
    return myTitle;
  }

  /** New properties for a breakpoint of this type; none by default. */
  public @Nullable P createProperties() {
    return null;
  }

  /** The text the breakpoints dialog lists the breakpoint under. */
  public String getDisplayText(B breakpoint) {
    return getTitle();
  }

  /** What edits the breakpoint's condition and log expressions; none by default. */
  public @Nullable XDebuggerEditorsProvider getEditorsProvider(@NotNull B breakpoint, @NotNull Project project) {
    return null;
  }

  /** Asks the user for a new breakpoint of this type (the "+" of the breakpoints dialog); none by default. */
  public @Nullable B addBreakpoint(Project project, JComponent parentComponent) {
    return null;
  }

  public @Nullable String getBreakpointsDialogHelpTopic() {
    return null;
  }

  // Gutter icons: the stand-in draws no gutter, so there are none.
  public @Nullable Icon getEnabledIcon() {
    return null;
  }

  public @Nullable Icon getDisabledIcon() {
    return null;
  }

  public @Nullable Icon getDisabledDependentIcon() {
    return null;
  }

  public @Nullable Icon getSuspendNoneIcon() {
    return null;
  }

  public @Nullable Icon getMutedEnabledIcon() {
    return null;
  }

  public @Nullable Icon getMutedDisabledIcon() {
    return null;
  }

  public @Nullable Icon getInactiveDependentIcon() {
    return null;
  }

  public @Nullable Icon getPendingIcon() {
    return null;
  }
}
