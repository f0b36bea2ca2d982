/*
 * Holds the per-session policy a PHP debug process consults: where to get a path mapper, how to
 * react when a remote path cannot be resolved locally, and three behavior flags. The four
 * resolution hooks do nothing and the popup-action hook returns an empty list unless a subclass
 * overrides them; each resolution hook receives a reloader the UI can run to retry. The setters
 * return this so factories can chain them before handing the strategy to a process.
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
   * Defaults are no error printing, stopping the session on disconnect and allowing force break;
   * the factories override them per launch type.
   */
  private boolean myPrintErrorOutput = false;
  private boolean myStopSessionOnDisconnect = true;
  private boolean allowToForceBreak = true;

  @Override
  public void dispose() {
  }

  @Nullable
  public abstract PhpPathMapper getPathMapper();

  public void onCannotFindPathMapper(@NotNull XCompositeNode node, @NotNull Runnable reloader) {
  }

  public void onCannotFindLocalPath(@NotNull XCompositeNode node, @NotNull String remoteFilePath, Runnable reloader) {
  }

  public void onCannotFindLocalFile(@NotNull XCompositeNode node, @NotNull String remoteFilePath, @NotNull String localPath, Runnable reloader) {
  }

  public void onScriptOutsideProject(@NotNull XCompositeNode node, @NotNull String remoteFilePath, @NotNull VirtualFile localFile, @NotNull Runnable reloader) {
  }

  public List<? extends AnAction> getAdditionalBreakpointPopupMenuActions(@NotNull XLineBreakpoint<XBreakpointProperties> lineBreakpoint) {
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
   * Unlike the other getters this one is protected, so it is readable only from subclasses and
   * this package.
   */
  protected boolean isStopSessionOnDisconnect() {
    return myStopSessionOnDisconnect;
  }

  public PhpDebugStrategy setStopSessionOnDisconnect(boolean stopSessionOnDisconnect) {
    myStopSessionOnDisconnect = stopSessionOnDisconnect;
    return this;
  }

  public boolean isAllowToForceBreak() {
    return allowToForceBreak;
  }

  public PhpDebugStrategy setAllowToForceBreak(boolean allowToForceBreak) {
    this.allowToForceBreak = allowToForceBreak;
    return this;
  }
}
