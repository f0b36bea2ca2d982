/*
 * Base for the per-session policy a debug process is given. It supplies the path mapper, hooks for
 * remote files that cannot be mapped or found locally, extra breakpoint menu actions and three
 * flags. Every hook here does nothing and the action list is empty, so subclasses override only
 * what they need. The flag setters return this so calls can chain.
 */
package com.jetbrains.php.debug.common;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.xdebugger.breakpoints.XBreakpointProperties;
import com.intellij.xdebugger.breakpoints.XLineBreakpoint;
import com.intellij.xdebugger.frame.XCompositeNode;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpDebugStrategy implements Disposable {
  /**
   * Defaults: error output is not printed, the session stops on disconnect, and forced breaks are
   * allowed.
   */
  private boolean myPrintErrorOutput = false;
  private boolean myStopSessionOnDisconnect = true;
  private boolean myAllowToForceBreak = true;

  @Override
  public void dispose() {

  }

  public abstract @Nullable PhpPathMapper getPathMapper();

  /**
   * Each hook receives the tree node being loaded and a reloader Runnable; the base versions do
   * nothing with either.
   */
  public void onCannotFindPathMapper(@NotNull XCompositeNode node, @NotNull Runnable reloader) {
  }

  public void onCannotFindLocalPath(@NotNull XCompositeNode node, @NotNull String remoteFilePath, Runnable reloader) {
  }

  public void onCannotFindLocalFile(@NotNull XCompositeNode node,
                                    @NotNull String remoteFilePath,
                                    @NotNull String localPath,
                                    Runnable reloader) {
  }

  public void onScriptOutsideProject(@NotNull XCompositeNode node,
                                     @NotNull String remoteFilePath,
                                     @NotNull VirtualFile localFile,
                                     @NotNull Runnable reloader) {
  }

  public List<? extends AnAction> getAdditionalBreakpointPopupMenuActions(@NotNull XLineBreakpoint<XBreakpointProperties> breakpoint) {
    return Collections.emptyList();
  }

  public void registerPathMappingsChangedCallback(@NotNull PhpDebugProcess.PathMappingsChangedCallback callback) {
  }

  public boolean isPrintErrorOutput() {
    return myPrintErrorOutput;
  }

  public PhpDebugStrategy setPrintErrorOutput(boolean printErrorOutput) {
    myPrintErrorOutput = printErrorOutput;
    return this;
  }

  /**
   * Protected, unlike the other getters, so only subclasses and classes in this package can read
   * it.
   */
  protected boolean isStopSessionOnDisconnect() {
    return myStopSessionOnDisconnect;
  }

  public PhpDebugStrategy setStopSessionOnDisconnect(boolean stopSessionOnDisconnect) {
    myStopSessionOnDisconnect = stopSessionOnDisconnect;
    return this;
  }

  public boolean isAllowToForceBreak() {
    return myAllowToForceBreak;
  }

  public PhpDebugStrategy setAllowToForceBreak(boolean allowToForceBreak) {
    myAllowToForceBreak = allowToForceBreak;
    return this;
  }
}
