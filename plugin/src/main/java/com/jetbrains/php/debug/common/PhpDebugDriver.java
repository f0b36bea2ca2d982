/*
 * Defines what a PHP debug engine driver provides to a debug process, all against a connection of
 * type C. This covers breakpoint registration and removal reported through callbacks, stepping,
 * resume and stop, toolbar actions, handlers and value markers. A few optional features get
 * defaults here: method breakpoints report an error, the extra settings group is ignored, and
 * reported paths pass through unchanged. Static helpers split qualified method names written with
 * "->" or "::" and classify the last segment. isSkipped uses them to decide whether a stack frame
 * falls under the user's step filters.
 */
package com.jetbrains.php.debug.common;

import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.xdebugger.breakpoints.XBreakpoint;
import com.intellij.xdebugger.breakpoints.XBreakpointProperties;
import com.intellij.xdebugger.frame.XValue;
import com.intellij.xdebugger.frame.XValueMarkerProvider;
import com.jetbrains.php.debug.connection.PhpDebugConnection;
import com.jetbrains.php.debug.connection.PhpDebugPathExtractor;
import com.jetbrains.php.debug.stepFilters.PhpStepFiltersConfiguration;
import com.jetbrains.php.debug.xdebug.connection.XdebugConnection;
import com.jetbrains.php.debug.xdebug.dbgp.model.DbgpStackFrame;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpDebugDriver<C extends PhpDebugConnection> {
  @NotNull
  public abstract String getSessionIdName();

  public abstract boolean isConditionalBreakpointSupported(XBreakpoint<? extends XBreakpointProperties> breakpoint);

  public abstract boolean isExceptionalBreakpointSupported();

  public abstract void registerBreakpoint(@NotNull C connection,
                                          @NotNull String path,
                                          int line,
                                          @Nullable String condition,
                                          @NotNull String bpId,
                                          @NotNull PhpDebugProcess.RegisterBreakpointCallback callback);

  public abstract void registerExceptionBreakpoint(@NotNull C connection,
                                                   @NotNull String exceptionName,
                                                   @NotNull PhpDebugProcess.RegisterBreakpointCallback callback);

  /** Sets a breakpoint on a method; a debugger without method breakpoints reports an error. */
  public void registerMethodBreakpoint(@NotNull C connection,
                                       @NotNull PhpMethodBreakpointProperties properties,
                                       @NotNull PhpDebugProcess.RegisterBreakpointCallback callback) {
    callback.errorOccurred(null);
  }

  public abstract void unregisterBreakpoint(@NotNull C connection, @NotNull String bpId, @NotNull PhpDebugProcess.UnregisterBreakpointCallback callback);

  public abstract void registerAdditionalActions(@NotNull DefaultActionGroup leftToolbar,
                                                 @NotNull DefaultActionGroup topToolbar,
                                                 PhpDebugProcess<C> process);

  /** As registerAdditionalActions(leftToolbar, topToolbar, process); a driver adds nothing to the settings group. */
  public void registerAdditionalActions(@NotNull DefaultActionGroup leftToolbar,
                                        @NotNull DefaultActionGroup topToolbar,
                                        @NotNull DefaultActionGroup settings,
                                        PhpDebugProcess<C> process) {
    registerAdditionalActions(leftToolbar, topToolbar, process);
  }

  /** Whether registerMethodBreakpoint is supported; by default it is not. */
  public boolean isMethodBreakpointSupported() {
    return false;
  }

  @Nullable
  public abstract XValueMarkerProvider<? extends XValue, String> createValueMarkerProvider();

  public abstract void registerHandlers(@NotNull PhpDebugProcess<C> process);

  public abstract void registerErrorOutputHandler(@NotNull C connection, @NotNull PhpDebugProcess.ErrorOutputHandler errorOutputHandler);

  public abstract void startStepOver(@NotNull C connection);

  public abstract void startStepInto(@NotNull C connection);

  public abstract void startFilteredStepInto(@NotNull PhpDebugProcess<C> process,
                                             @NotNull C connection,
                                             PhpStepFiltersConfiguration.State stepFiltersSettings);

  public abstract void startSmartStepInto(@NotNull PhpDebugProcess<C> process);

  public abstract void startStepOut(@NotNull C connection);

  public abstract void resume(@NotNull C connection);

  public abstract void stop(@NotNull C connection);

  public abstract void start(@NotNull PhpDebugProcess<C> process);

  /** Turns file URLs the engine reports into remote paths; as given unless the engine reports URLs. */
  @NotNull
  public PhpDebugPathExtractor createPathFromUrlExtractor() {
    return path -> path;
  }

  /**
   * Checks only the last segment of the split name against PhpLangUtil; e.g. "Foo->__get" tests
   * "__get", and an empty split result gives false.
   */
  public static boolean isMagicMethod(@NotNull String name) {
    final List<String> splitCalls = splitMethodName(name);
    final int length = splitCalls.size();
    if (length > 0) {
      return PhpLangUtil.isMagicMethod(splitCalls.get(length - 1));
    }
    return false;
  }

  public static boolean isConstructor(@NotNull String name) {
    final List<String> splitCalls = splitMethodName(name);
    final int length = splitCalls.size();
    // Needs both a class and a method segment, so a bare "__construct" with no separator is not
    // counted. Both "Foo::__construct" and "Foo::Foo", where the method repeats the preceding
    // segment, count as constructors. Only the last two segments are compared.
    if (length > 1) {
      return splitCalls.get(length - 1).startsWith("__construct") ||
             splitCalls.get(length - 1).equals(splitCalls.get(length - 2));
    }
    return false;
  }

  public static List<String> splitMethodName(@NotNull String fullName) {
    // "->" is tried first, and only when it yields a single segment is the name split on "::". So
    // "A->b" and "A::b" both give [A, b], while a name with neither separator gives one segment.
    final List<String> splitCalls = StringUtil.split(fullName, "->");
    if (splitCalls.size() > 1) {
      return splitCalls;
    }
    return StringUtil.split(fullName, "::");
  }

  protected static boolean isSkipped(@NotNull DbgpStackFrame frame,
                                     @NotNull PhpStepFiltersConfiguration.State state,
                                     @NotNull PhpDebugProcess<XdebugConnection> debugProcess) {
    final String functionName = frame.functionName;
    final String remoteFileUrl = frame.remoteFileUrl;
    // Frames lacking a function name or a remote file URL are never skipped.
    if (functionName != null && remoteFileUrl != null) {
      PhpPathMapper pathMapper = debugProcess.getPathMapper();
      boolean isInSkippedFile = false;
      // Skipped files are compared against mapped local paths, so without a path mapper the file
      // filter cannot match.
      if (pathMapper != null) {
        String localPath = pathMapper.getLocalPath(remoteFileUrl);
        isInSkippedFile = state.getSkippedFiles().contains(localPath);
      }

      // && binds tighter than ||, so this is four alternatives. The first is a non-constructor
      // magic method when magic methods are skipped. The others are a constructor when
      // constructors are skipped, a function named in the skip list, or a file in the skip list.
      // Excluding constructors from the first case leaves them governed by the constructor setting
      // alone.
      return state.isSkipMagicMethods() && PhpDebugDriver.isMagicMethod(functionName) &&
             !PhpDebugDriver.isConstructor(functionName) ||
             state.isSkipConstructors() && PhpDebugDriver.isConstructor(functionName) ||
             state.getSkippedFunctions().contains(functionName) ||
             isInSkippedFile;
    }

    return false;
  }
}
