/*
 * Defines the protocol-specific half of a PHP debug session as an abstract driver, generic over
 * the connection type C it talks to. Breakpoint registration, stepping, resume and stop each
 * receive the connection explicitly, while registerHandlers and start receive the owning
 * PhpDebugProcess. Breakpoint outcomes come back through the process's callback types instead of
 * return values, and toolbar actions and value markers are contributed through the remaining
 * hooks.
 */
package com.jetbrains.php.debug.common;

import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.xdebugger.frame.XValue;
import com.intellij.xdebugger.frame.XValueMarkerProvider;
import com.jetbrains.php.debug.connection.PhpDebugConnection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpDebugDriver<C extends PhpDebugConnection> {

  @NotNull
  public abstract String getSessionIdName();

  public abstract boolean isConditionalBreakpointSupported();

  /**
   * The result is delivered through callback rather than returned; unregisterBreakpoint identifies
   * a breakpoint by the same kind of localBreakpointId string.
   */
  public abstract void registerBreakpoint(@NotNull C phpDebugConnection, @NotNull String url, int line, @Nullable String condition, @NotNull String localBreakpointId, @NotNull PhpDebugProcess.RegisterBreakpointCallback callback);

  public abstract void unregisterBreakpoint(@NotNull C phpDebugConnection, @NotNull String localBreakpointId, @NotNull PhpDebugProcess.UnregisterBreakpointCallback callback);

  public abstract void registerAdditionalActions(@NotNull DefaultActionGroup leftToolbar, @NotNull DefaultActionGroup topToolbar);

  @Nullable
  public abstract XValueMarkerProvider<? extends XValue, String> createValueMarkerProvider();

  public abstract void registerHandlers(@NotNull PhpDebugProcess<C> phpDebugProcess);

  public abstract void registerErrorOutputHandler(@NotNull C phpDebugConnection, @NotNull PhpDebugProcess.ErrorOutputHandler errorOutputHandler);

  public abstract void startStepOver(@NotNull C phpDebugConnection);

  public abstract void startStepInto(@NotNull C phpDebugConnection);

  public abstract void startStepOut(@NotNull C phpDebugConnection);

  public abstract void resume(@NotNull C phpDebugConnection);

  public abstract void stop(@NotNull C phpDebugConnection);

  public abstract void start(@NotNull PhpDebugProcess<C> phpDebugProcess);
}
