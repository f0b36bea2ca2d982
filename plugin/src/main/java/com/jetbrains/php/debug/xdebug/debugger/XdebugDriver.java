/*
 * Implements the Xdebug side of the PHP debugger by turning IDE requests into DBGp messages on an
 * XdebugConnection and turning engine replies into session events. Breakpoint, step and run
 * commands are sent with per-request response handlers. Class handlers registered once per
 * connection react to status, stdout, error and breakpoint-resolution messages. Every path that
 * ends in a suspended state goes through onBreak, which fetches the stack, builds stack frames and
 * hands a suspend context to the debug process. Smart and filtered step-into loop: they step,
 * re-read the stack and repeat until a stop condition holds.
 */
package com.jetbrains.php.debug.xdebug.debugger;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.util.Version;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.breakpoints.XBreakpoint;
import com.intellij.xdebugger.breakpoints.XBreakpointProperties;
import com.intellij.xdebugger.breakpoints.XLineBreakpoint;
import com.intellij.xdebugger.frame.XValueMarkerProvider;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;
import com.jetbrains.php.debug.common.PhpDebugDriver;
import com.jetbrains.php.debug.common.PhpDebugProcess;
import com.jetbrains.php.debug.common.PhpLineBreakpointType;
import com.jetbrains.php.debug.common.PhpMethodBreakpointProperties;
import com.jetbrains.php.debug.common.PhpStackFrame;
import com.jetbrains.php.debug.common.PhpSuspendContext;
import com.jetbrains.php.debug.common.smartStepInto.PhpSmartStepIntoState;
import com.jetbrains.php.debug.connection.InputHandler;
import com.jetbrains.php.debug.stepFilters.PhpStepFiltersConfiguration;
import com.jetbrains.php.debug.xdebug.actions.XdebugAddMethodToSkipListAction;
import com.jetbrains.php.debug.connection.PhpDebugPathExtractor;
import com.jetbrains.php.debug.xdebug.connection.XdebugConnection;
import com.jetbrains.php.debug.xdebug.dbgp.messages.BreakpointRemoveRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.BreakpointRemoveResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.BreakpointSetRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.BreakpointSetResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.DbgpExceptionBreak;
import com.jetbrains.php.debug.xdebug.dbgp.messages.DbgpStatus;
import com.jetbrains.php.debug.xdebug.dbgp.messages.ErrorResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.ExceptionBreakpointSetRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.LineBreakpointSetRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.MethodBreakpointSetRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.PhpErrorNotification;
import com.jetbrains.php.debug.xdebug.dbgp.messages.PhpResolvedBreakpointNotification;
import com.jetbrains.php.debug.xdebug.dbgp.messages.RunRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.StackGetRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.StackGetResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.StatusResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.StdoutNotification;
import com.jetbrains.php.debug.xdebug.dbgp.messages.StepIntoRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.StepOutRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.StepOverRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.StopRequest;
import com.jetbrains.php.debug.xdebug.dbgp.model.DbgpStackFrame;
import com.jetbrains.php.debug.xdebug.handlers.DbgpResponseHandler;
import com.jetbrains.php.run.PhpRunUtil;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reached only through INSTANCE because the constructor is private, so every debug process shares
 * this object and its actionAddToSkipList field.
 */
public class XdebugDriver extends PhpDebugDriver<XdebugConnection> {
  private static final Logger LOG = Logger.getInstance(XdebugDriver.class);
  public static final XdebugDriver INSTANCE = new XdebugDriver();

  private XdebugDriver() {
  }

  /**
   * Fixed label for the session identifier this engine uses.
   */
  public @NotNull String getSessionIdName() {
    return "ide key";
  }

  /**
   * Conditions are accepted only for PhpLineBreakpointType breakpoints; exception and method
   * registration below take no condition at all.
   */
  public boolean isConditionalBreakpointSupported(XBreakpoint<? extends XBreakpointProperties> breakpoint) {
    return breakpoint.getType() instanceof PhpLineBreakpointType;
  }

  public boolean isExceptionalBreakpointSupported() {
    return true;
  }

  public boolean isMethodBreakpointSupported() {
    return true;
  }

  @Override
  public void registerBreakpoint(@NotNull XdebugConnection connection, @NotNull String remoteFilePath, int line, @Nullable String condition,
                                 @NotNull String encoding, @NotNull final PhpDebugProcess.RegisterBreakpointCallback callback) {
    // The breakpoint file is sent as a URL built by pathToUrl, not as a plain path.
    final String remoteFileUrl = pathToUrl(remoteFilePath);

    final BreakpointSetRequest request;
    // The encoding only travels with a non-null condition; the two-argument request carries
    // neither.
    if (condition != null) {
      request = new LineBreakpointSetRequest(remoteFileUrl, line, condition, encoding);
    }
    else {
      request = new LineBreakpointSetRequest(remoteFileUrl, line);
    }
    registerBreakpoint(connection, request, callback);
  }

  @Override
  public void registerExceptionBreakpoint(@NotNull XdebugConnection connection, @NotNull String exception,
                                          @NotNull final PhpDebugProcess.RegisterBreakpointCallback callback) {
    // Exception breakpoints are set by exception name alone.
    registerBreakpoint(connection, new ExceptionBreakpointSetRequest(exception), callback);
  }

  @Override
  public void registerMethodBreakpoint(@NotNull XdebugConnection connection,
                                       @NotNull PhpMethodBreakpointProperties properties,
                                       @NotNull final PhpDebugProcess.RegisterBreakpointCallback callback) {
    // Method breakpoints are keyed by the fully qualified function name taken from the properties.
    registerBreakpoint(connection, new MethodBreakpointSetRequest(properties.getFunctionFqn()), callback);
  }

  /**
   * Shared by the line, exception and method variants. A reply counts as success only when it
   * carries a non-empty breakpoint id. An empty id is reported to the callback as a failed
   * registration and logged as an error with the engine version, or 'not detected', plus the
   * request text, so the bad reply can be traced.
   */
  private static void registerBreakpoint(@NotNull XdebugConnection connection,
                                         @NotNull final BreakpointSetRequest request,
                                         @NotNull final PhpDebugProcess.RegisterBreakpointCallback callback) {
    connection.send(request, new DbgpResponseHandler<BreakpointSetResponse>() {
      @Override
      public void onSuccessResponse(@NotNull final BreakpointSetResponse message) {
        final String breakpointId = message.getBreakpointId();
        if (StringUtil.isNotEmpty(breakpointId)) {
          callback.registered(breakpointId);
        }
        else {
          callback.errorOccurred(PhpBundle.message("debug.php.breakpoint.failed.to.register"));
          final Version version = connection.getEngineVersion();
          LOG.error("Invalid 'breakpoint_set' response, breakpoint id is empty. Engine: " +
                    (version == null ? "not detected" : version) + "\n -> " + request);
        }
      }

      @Override
      public void onErrorResponse(@NotNull ErrorResponse errorResponse) {
        callback.errorOccurred(errorResponse.getErrorMessage());
      }
    });
  }

  /**
   * Removes the breakpoint by the id obtained at registration; callback.unregistered runs only on
   * a success reply, and an error reply forwards the engine's message instead.
   */
  @Override
  public void unregisterBreakpoint(@NotNull XdebugConnection connection,
                                   @NotNull final String breakpointId, @NotNull final PhpDebugProcess.UnregisterBreakpointCallback callback) {
    connection.send(new BreakpointRemoveRequest(breakpointId), new DbgpResponseHandler<BreakpointRemoveResponse>() {
      @Override
      public void onSuccessResponse(@NotNull final BreakpointRemoveResponse message) {
        callback.unregistered();
      }

      @Override
      public void onErrorResponse(@NotNull ErrorResponse errorResponse) {
        callback.errorOccurred(errorResponse.getErrorMessage());
      }
    });
  }

  /**
   * Adds two toggle actions and the skip-list action to the top toolbar; leftToolbar is left
   * unchanged.
   */
  public void registerAdditionalActions(@NotNull DefaultActionGroup leftToolbar,
                                        @NotNull DefaultActionGroup topToolbar,
                                        @NotNull PhpDebugProcess<XdebugConnection> process) {
    topToolbar.add(ActionManager.getInstance().getAction("XdebugShowValuesAddresses"));
    topToolbar.add(ActionManager.getInstance().getAction("PhpDebugHideEmptySuperGlobals"));

    // The action comes from ActionManager and the field is overwritten on each call, so on this
    // shared driver it refers to the process registered most recently.
    XdebugDriver.this.actionAddToSkipList = (XdebugAddMethodToSkipListAction)ActionManager.getInstance().getAction("XdebugAddMethodToSkipListAction");
    actionAddToSkipList.setProcess(process);

    topToolbar.add(actionAddToSkipList);
  }

  /**
   * Lets the debugger UI mark values by their engine-reported address: a value without an address
   * cannot be marked, and the address string itself is the marker key.
   */
  public XValueMarkerProvider<XdebugValue, String> createValueMarkerProvider() {
    return new XValueMarkerProvider<XdebugValue, String>(XdebugValue.class) {
      @Override
      public boolean canMark(@NotNull XdebugValue value) {
        return value.getAddress() != null;
      }

      @Override
      public String getMarker(@NotNull XdebugValue value) {
        return value.getAddress();
      }
    };
  }

  /**
   * Nothing is registered when the process has no connection.
   */
  public void registerHandlers(@NotNull final PhpDebugProcess<XdebugConnection> debugProcess) {
    final XdebugConnection connection = debugProcess.getConnection();
    if (connection != null) {
      connection.registerClassHandler(StatusResponse.class, new InputHandler<StatusResponse>() {
        @Override
        public void onResponse(@NotNull final StatusResponse message) {
          // A break status with a file URL goes to onBreak with its exception info and line; any
          // other status resumes the IDE session.
          if (message.getStatus() == DbgpStatus.BREAK) {
            final String url = message.getUrl();
            // Without a URL the stop location cannot be mapped, so the problem is reported and the
            // session resumes rather than staying suspended.
            if (StringUtil.isEmpty(url)) {
              debugProcess.getSession().reportMessage(PhpBundle.message("debug.log.invalid.xdebug.message"), MessageType.ERROR);
              debugProcess.getSession().resume();
              return;
            }
            onBreak(debugProcess, url, message.getException(), message.getLineNumber());
          }
          else {
            debugProcess.getSession().resume();
          }
        }
      });

      connection.registerClassHandler(StdoutNotification.class, new InputHandler<StdoutNotification>() {
        @Override
        public void onResponse(@NotNull StdoutNotification message) {
          // Output is forwarded only when external stdout is enabled and a session exists, decoded
          // with the project's debug output encoding.
          if (!debugProcess.isExternalStdoutEnabled()) {
            return;
          }
          XDebugSession session = debugProcess.getSession();
          if (session != null) {
            debugProcess.printExternalStdout(message.getData(PhpDebugUtil.getDebugOutputEncoding(session.getProject())));
          }
        }
      });

      // The trace level is checked once, at registration, so turning tracing on later adds no
      // handler to an existing connection. The handler only logs lines such as 'breakpoint with
      // id=3 was resolved (state=S, type=T)'.
      if (LOG.isTraceEnabled()) {
        connection.registerClassHandler(PhpResolvedBreakpointNotification.class, new InputHandler<PhpResolvedBreakpointNotification>() {
          @Override
          public void onResponse(@NotNull PhpResolvedBreakpointNotification message) {
            StringBuilder out = new StringBuilder();
            out.append("breakpoint with id=").append(message.getBreakpointId());
            out.append(" was ").append(message.isResolved() ? "resolved" : "not resolved");
            out.append(" (state=").append(message.getState());
            out.append(", type=").append(message.getType());
            if (StringUtil.isNotEmpty(message.getPresentation())) {
              out.append(", ").append(message.getPresentation());
            }
            out.append(")\n");
            LOG.trace(out.toString());
          }
        });
      }
    }
  }

  @Override
  public void registerErrorOutputHandler(@NotNull XdebugConnection connection, @NotNull final PhpDebugProcess.ErrorOutputHandler handler) {
    // Each error notification reaches the handler as its presentable message.
    connection.registerClassHandler(PhpErrorNotification.class, new InputHandler<PhpErrorNotification>() {
      @Override
      public void onResponse(@NotNull PhpErrorNotification notification) {
        handler.onErrorOutput(notification.getPresentableMessage());
      }
    });
  }

  @Override
  public void startStepOver(@NotNull XdebugConnection connection) {
    // No response handler is passed here, so this call does not process the resulting status.
    connection.send(new StepOverRequest(), null);
  }

  @Override
  public void startStepInto(@NotNull XdebugConnection connection) {
    connection.send(new StepIntoRequest(), null);
  }

  @Override
  public void startFilteredStepInto(final @NotNull PhpDebugProcess<XdebugConnection> debugProcess,
                                    @NotNull final XdebugConnection connection, PhpStepFiltersConfiguration.@NotNull State state) {
    // Filtered step-into first makes a stack_get round trip and only then sends step_into. When
    // the step reply arrives, handleFilteredStepInto checks where execution landed and may call
    // this method again, which forms the loop.
    connection.send(new StackGetRequest(), new DbgpResponseHandler<StackGetResponse>() {
      @Override
      public void onSuccessResponse(@NotNull StackGetResponse message) {
        connection.send(new StepIntoRequest(), new DbgpResponseHandler<StatusResponse>() {
          @Override
          public void onSuccessResponse(@NotNull StatusResponse message) {
            handleFilteredStepInto(debugProcess, connection, state);
          }
        });
      }
    });
  }

  /**
   * Records the frame count before stepping, for example 3, as the initial depth that
   * handleSmartStepInto compares against. The assert requires the process to have set up a smart
   * step-into state first.
   */
  public void startSmartStepInto(final @NotNull PhpDebugProcess<XdebugConnection> debugProcess) {
    final XdebugConnection connection = debugProcess.getConnection();
    if (connection != null) {
      connection.send(new StackGetRequest(), new DbgpResponseHandler<StackGetResponse>() {
        @Override
        public void onSuccessResponse(@NotNull final StackGetResponse message) {
          final List<DbgpStackFrame> frames = message.getStackFrames();
          final int depth = frames.size();
          final PhpSmartStepIntoState state = debugProcess.getSmartStepIntoState();
          assert state != null;
          state.setInitialDepth(depth);

          connection.send(new StepIntoRequest(), new DbgpResponseHandler<StatusResponse>() {
            @Override
            public void onSuccessResponse(@NotNull StatusResponse message) {
              handleSmartStepInto(debugProcess, connection);
            }
          });
        }
      });
    }
  }

  public void smartStepInto(@NotNull final PhpDebugProcess<XdebugConnection> debugProcess, @NotNull final XdebugConnection connection) {
    // Later rounds of smart step-into send step_over, not step_into, so execution moves on within
    // the current frame before the stack is checked again.
    connection.send(new StepOverRequest(), new DbgpResponseHandler<StatusResponse>() {
      @Override
      public void onSuccessResponse(@NotNull StatusResponse message) {
        handleSmartStepInto(debugProcess, connection);
      }
    });
  }

  private void handleFilteredStepInto(@NotNull final PhpDebugProcess<XdebugConnection> debugProcess, @NotNull final XdebugConnection connection,
                                      final PhpStepFiltersConfiguration.State state) {
    // Checks the top frame after each step. A frame that isSkipped matches is logged and stepped
    // through again through startFilteredStepInto; the first frame it does not match ends the
    // loop. The assert requires a non-empty stack.
    connection.send(new StackGetRequest(), new DbgpResponseHandler<StackGetResponse>() {
      @Override
      public void onSuccessResponse(@NotNull final StackGetResponse message) {
        final List<DbgpStackFrame> frames = message.getStackFrames();
        assert !frames.isEmpty();
        final DbgpStackFrame currFrame = frames.get(0);
        if (currFrame != null && isSkipped(currFrame, state, debugProcess)) {
          debugProcess
            .log(PhpBundle.message("PhpStepFilters.log.frame", currFrame.functionName, currFrame.getRemoteFileUrl()));
          startFilteredStepInto(debugProcess, connection, state);
        }
        else {
          stopFilteredStepInto();
        }
      }

      // Ends the step-into state as successful, then fetches the stack again so the break appears
      // at the current top frame; if that fetch fails, the session resumes.
      private void stopFilteredStepInto() {
        debugProcess.stopSmartStepInto(true);
        connection.send(new StackGetRequest(), new DbgpResponseHandler<StackGetResponse>() {
          @Override
          public void onSuccessResponse(@NotNull final StackGetResponse message) {
            assert !message.getStackFrames().isEmpty();
            final DbgpStackFrame beginStackFrame = message.getStackFrames().get(0);
            final String remoteFileUrl = beginStackFrame.getRemoteFileUrl();
            final int lineNumber = beginStackFrame.getLine();
            onBreak(debugProcess, remoteFileUrl, null, lineNumber);
          }

          @Override
          public void onErrorResponse(@NotNull ErrorResponse errorResponse) {
            debugProcess.getSession().resume();
          }
        });
      }
    });
  }

  private void handleSmartStepInto(@NotNull final PhpDebugProcess<XdebugConnection> debugProcess, @NotNull final XdebugConnection connection) {
    // After each step, compares the function in the top frame with the smart step-into target.
    connection.send(new StackGetRequest(), new DbgpResponseHandler<StackGetResponse>() {
      @Override
      public void onSuccessResponse(@NotNull final StackGetResponse message) {
        final List<DbgpStackFrame> frames = message.getStackFrames();
        assert !frames.isEmpty();

        final DbgpStackFrame currFrame = frames.get(0);
        final String function = currFrame.functionName;
        final PhpSmartStepIntoState state = debugProcess.getSmartStepIntoState();
        // A two-part split is read as class then function; any other size leaves the class name
        // null and takes the last part as the function name.
        final List<String> parts = PhpDebugDriver.splitMethodName(function);
        final String className = parts.size() == 2 ? parts.get(0) : null;
        assert state != null;
        final boolean achieved = state.isTargetFunctionReached(className, parts.get(parts.size() - 1));

        // Stops when the target is reached, or when the stack is no deeper than when stepping
        // began, meaning execution came back to the starting level without entering the target.
        // Example: with initial depth 3, landing at depth 4 in another function steps again, while
        // landing at depth 3 stops with achieved false.
        if (achieved || frames.size() <= state.getInitialDepth()) {
          stopSmartStepInto(achieved);
        }
        else {
          smartStepInto(debugProcess, connection);
        }
      }

      // Reports whether the target was reached, then shows the break at the fresh top frame; a
      // failed stack fetch resumes the session.
      private void stopSmartStepInto(boolean functionAchieved) {
        debugProcess.stopSmartStepInto(functionAchieved);
        connection.send(new StackGetRequest(), new DbgpResponseHandler<StackGetResponse>() {
          @Override
          public void onSuccessResponse(@NotNull final StackGetResponse message) {
            assert !message.getStackFrames().isEmpty();
            final DbgpStackFrame beginStackFrame = message.getStackFrames().get(0);
            final String remoteFileUrl = beginStackFrame.getRemoteFileUrl();
            final int lineNumber = beginStackFrame.getLine();
            onBreak(debugProcess, remoteFileUrl, null, lineNumber);
          }

          @Override
          public void onErrorResponse(@NotNull ErrorResponse errorResponse) {
            debugProcess.getSession().resume();
          }
        });
      }
    });
  }

  @Override
  public void startStepOut(@NotNull XdebugConnection connection) {
    connection.send(new StepOutRequest(), null);
  }

  @Override
  public void resume(@NotNull XdebugConnection connection) {
    connection.send(new RunRequest(), null);
  }

  @Override
  public void stop(@NotNull XdebugConnection connection) {
    // The stop request carries a timeout of 1000 whose action is connection::stop, so the
    // connection can still be closed if no reply arrives.
    StopRequest request = new StopRequest();
    request.setTimeout(1000, connection::stop);
    connection.send(request, null);
  }

  /**
   * Decides whether the engine's first stop after connecting is shown to the user or resumed past.
   */
  public void start(@NotNull final PhpDebugProcess<XdebugConnection> debugProcess) {
    final XdebugConnection connection = debugProcess.getConnection();
    if (connection == null) {
      return;
    }

    connection.send(new StackGetRequest(), new DbgpResponseHandler<StackGetResponse>() {

      @Override
      public void onSuccessResponse(@NotNull final StackGetResponse message) {
        assert !message.getStackFrames().isEmpty();
        final DbgpStackFrame beginStackFrame = message.getStackFrames().get(0);
        final String remoteFileUrl = beginStackFrame.getRemoteFileUrl();
        final int lineNumber = beginStackFrame.getLine();
        final Project project = debugProcess.getSession().getProject();
        final PhpProjectDebugConfiguration.State state = PhpProjectDebugConfiguration.getInstance(project).getState();

        // With break-at-first-line on, all other checks are skipped and the first stop is shown;
        // with no path mapper the stop is shown as well.
        if (!state.isBreakAtFirstLine()) {
          final PhpPathMapper pathMapper = debugProcess.getPathMapper();
          if (pathMapper != null) {
            final VirtualFile localFile = pathMapper.getLocalFile(remoteFileUrl);

            if (localFile != null) {
              // shouldResume is false only when the engine allows forced breaks and forced
              // breaking outside the project applies. It then turns true again if the file lies in
              // the project's all-scope, so only files outside that scope force a break. Example:
              // with both settings on, a mapped non-scratch file outside allScope keeps
              // shouldResume false and falls through to onBreak.
              final boolean debugEngineAllowsForceBreak = debugProcess.getStrategy().isAllowToForceBreak();
              final boolean breakOutsideTheProject = forceBreakOutsideTheProject(project, state, localFile);
              boolean shouldResume = !debugEngineAllowsForceBreak || !breakOutsideTheProject;
              if (!shouldResume) {
                shouldResume = ReadAction.compute(() -> GlobalSearchScope.allScope(project).contains(localFile));
              }

              // Resume unless an enabled breakpoint is set on the first line
              if (shouldResume) {
                final XLineBreakpoint<XBreakpointProperties> breakpoint =
                  PhpLineBreakpointType.findBreakpointAtLine(project, localFile, lineNumber);
                if (breakpoint == null || !breakpoint.isEnabled()) {
                  debugProcess.getSession().resume();
                  return;
                }
              }
            }
            else if (!debugProcess.getStrategy().isAllowToForceBreak() || !PhpProjectDebugConfiguration
              .getInstance(debugProcess.getSession().getProject()).getState().isXdebugForceBreakWhenNoPathMapping()) {
              // An unmapped file is resumed unless the engine allows forced breaks and the
              // force-break-without-path-mapping setting is on.
              debugProcess.getSession().resume();
              return;
            }
          }
        }

        onBreak(debugProcess, remoteFileUrl, null, lineNumber);
      }

      // True when the outside-project force-break setting is on and the file is not a PHP scratch
      // file, so scratch files never force a break under this rule.
      public boolean forceBreakOutsideTheProject(@NotNull Project project, @NotNull PhpProjectDebugConfiguration.State state,
                                                 @NotNull VirtualFile localFile) {
        return state.isXdebugForceBreakWhenOutsideProject() && !PhpRunUtil.isPhpScratch(project, localFile);
      }

      @Override
      public void onErrorResponse(@NotNull ErrorResponse errorResponse) {
        // If the initial stack cannot be read, the script is resumed rather than left waiting.
        debugProcess.getSession().resume();
      }
    });
  }

  /**
   * Common entry point for every suspension: logs the remote URL, its local mapping and the
   * extracted path, then requests the full stack and reports a suspend context. Nothing is sent
   * once the connection is gone; only the termination is logged.
   */
  public static void onBreak(final @NotNull PhpDebugProcess<XdebugConnection> debugProcess,
                             @NotNull final String remoteFileUrl, @Nullable final DbgpExceptionBreak exception, final int lineNumber) {
    final String remoteFilePath = urlToPath(remoteFileUrl);
    debugProcess.log(PhpBundle.message("debug.log.stop", remoteFileUrl, lineNumber));
    PhpPathMapper pathMapper = debugProcess.getPathMapper();
    if (pathMapper != null) {
      debugProcess.log(PhpBundle.message("debug.log.path.mapping.remote.local", remoteFileUrl, pathMapper.getLocalPath(remoteFileUrl)));
    }
    debugProcess.log(PhpBundle.message("debug.log.path.mapping.remote.extracted", remoteFileUrl, remoteFilePath));

    final XdebugConnection connection = debugProcess.getConnection();
    if (connection == null) {
      debugProcess.log(PhpBundle.message("debug.log.connection.was.terminated", remoteFilePath, lineNumber));
      return;
    }

    connection.send(new StackGetRequest(), new DbgpResponseHandler<StackGetResponse>() {
      @Override
      public void onSuccessResponse(@NotNull final StackGetResponse message) {
        // Handed to each frame; it re-runs onBreak with the same URL, exception and line to
        // rebuild the stack.
        final Runnable reloader = () -> onBreak(debugProcess, remoteFileUrl, exception, lineNumber);
        final List<DbgpStackFrame> dbgpStackFrames = message.getStackFrames();
        final List<PhpStackFrame> stackFrames = new ArrayList<>(dbgpStackFrames.size());
        for (DbgpStackFrame frame : dbgpStackFrames) {
          final String remoteFilePath = urlToPath(frame.remoteFileUrl);
          final String functionName = frame.functionName;
          final int line = frame.line;
          final int depth = frame.level;

          // Each frame is created inside a read action. deep is its position in the list, 0 for
          // the first frame the engine sent, while depth keeps the engine's own level value.
          ApplicationManager.getApplication().runReadAction(() -> {
            final int deep = stackFrames.size();
            stackFrames.add(new XdebugStackFrame(debugProcess, reloader, remoteFilePath, line, functionName, deep, depth, exception));
          });
        }

        if (exception != null) {
          debugProcess.log(PhpBundle.message("debug.log.exception.break", exception.getExceptionName(), exception.getMessage()));
        }
        // Passes the exception name, or null for an ordinary break, together with the new context.
        debugProcess.onReady(new PhpSuspendContext(stackFrames), exception == null ? null : exception.getExceptionName());
      }
    });
  }

  @Override
  public @NotNull PhpDebugPathExtractor createPathFromUrlExtractor() {
    // Uses the same conversion as onBreak, so paths extracted elsewhere match those in the stack
    // frames.
    return XdebugDriver::urlToPath;
  }

  public static @NotNull String urlToPath(@NotNull final String url) {
    // Strip the "dbgp://" prefix before converting the remaining URL
    if (url.startsWith("dbgp://")) {
      return PhpPathMapper.urlToPath(url.substring("dbgp://".length()));
    }
    return PhpPathMapper.urlToPath(url);
  }

  public static @NotNull String pathToUrl(@NotNull final String path) {
    final String leadSlashes = path.contains(".phar") ? "phar://" : "file://";
    String normalizedUrl = leadSlashes + path;
    normalizedUrl = normalizedUrl.replace(File.separator, "/");
    normalizedUrl = StringUtil.replace(normalizedUrl, "%", "%25");
    normalizedUrl = StringUtil.replace(normalizedUrl, " ", "%20");
    return normalizedUrl;
  }

  /**
   * Holds the skip-list toolbar action that registerAdditionalActions sets up and links to a
   * process.
   */
  XdebugAddMethodToSkipListAction actionAddToSkipList;
}
