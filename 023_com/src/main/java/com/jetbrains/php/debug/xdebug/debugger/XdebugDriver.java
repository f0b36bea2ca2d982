/*
 * Implements the Xdebug side of the PHP debugger: it turns IDE actions (breakpoints, stepping,
 * resume, stop) into DBGp requests sent over an XdebugConnection, and turns status and stack
 * replies back into suspend contexts. The work is asynchronous. Each request carries its own
 * response handler, and multi-step operations (start, filtered step into, smart step into) send
 * their next request from inside the previous handler. Each of these paths, and every BREAK
 * status, ends in onBreak. onBreak fetches the stack, wraps each frame in an XdebugStackFrame and
 * passes a PhpSuspendContext to the process. The singleton INSTANCE holds one mutable field, the
 * skip-list action, which is set when toolbars are registered. urlToPath and pathToUrl convert
 * between paths and the file, phar and dbgp URLs used on the wire.
 */
package com.jetbrains.php.debug.xdebug.debugger;

import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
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
import com.jetbrains.php.debug.common.PhpStackFrame;
import com.jetbrains.php.debug.common.PhpSuspendContext;
import com.jetbrains.php.debug.common.smartStepInto.PhpSmartStepIntoState;
import com.jetbrains.php.debug.connection.InputHandler;
import com.jetbrains.php.debug.stepFilters.PhpStepFiltersConfiguration;
import com.jetbrains.php.debug.xdebug.actions.XdebugAddMethodToSkipListAction;
import com.jetbrains.php.debug.xdebug.connection.XdebugConnection;
import com.jetbrains.php.debug.xdebug.dbgp.messages.BreakpointRemoveRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.BreakpointRemoveResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.BreakpointSetRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.BreakpointSetResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.DbgpExceptionBreak;
import com.jetbrains.php.debug.xdebug.dbgp.messages.ErrorResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.ExceptionBreakpointSetRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.LineBreakpointSetRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.PhpErrorNotification;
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

public class XdebugDriver extends PhpDebugDriver<XdebugConnection> {
  private static final Logger LOG = Logger.getInstance(XdebugDriver.class);
  /**
   * Single shared driver; the private constructor means every debug process uses this one object.
   */
  public static final XdebugDriver INSTANCE = new XdebugDriver();
  /**
   * Assigned in registerAdditionalActions. Because INSTANCE is shared, it holds the action object
   * last bound to a process there.
   */
  XdebugAddMethodToSkipListAction actionAddToSkipList;

  private XdebugDriver() {
  }

  @Override
  public @NotNull String getSessionIdName() {
    return "ide key";
  }

  @Override
  public boolean isConditionalBreakpointSupported(final XBreakpoint<? extends XBreakpointProperties> breakpoint) {
    // Only line breakpoints accept a condition. Exception breakpoints and other breakpoint types
    // report no condition support.
    return breakpoint.getType() instanceof PhpLineBreakpointType;
  }

  @Override
  public boolean isExceptionalBreakpointSupported() {
    return true;
  }

  @Override
  public void registerBreakpoint(@NotNull final XdebugConnection connection,
                                 @NotNull final String remoteFilePath,
                                 final int line,
                                 @Nullable final String condition,
                                 @NotNull final String encoding,
                                 @NotNull final PhpDebugProcess.RegisterBreakpointCallback callback) {
    String remoteFileUrl = pathToUrl(remoteFilePath);
    BreakpointSetRequest request;
    // Only the conditional request receives the encoding; an unconditional breakpoint ignores the
    // encoding argument.
    if (condition != null) {
      request = new LineBreakpointSetRequest(remoteFileUrl, line, condition, encoding);
    }
    else {
      request = new LineBreakpointSetRequest(remoteFileUrl, line);
    }
    registerBreakpoint(connection, request, callback);
  }

  @Override
  public void registerExceptionBreakpoint(@NotNull final XdebugConnection connection,
                                          @NotNull final String exception,
                                          @NotNull final PhpDebugProcess.RegisterBreakpointCallback callback) {
    final ExceptionBreakpointSetRequest request = new ExceptionBreakpointSetRequest(exception);
    registerBreakpoint(connection, request, callback);
  }

  /**
   * Shared by line and exception breakpoints. A reply counts as success only when it carries a
   * non-empty breakpoint id, because that id is what unregisterBreakpoint later sends back to
   * remove it.
   */
  private static void registerBreakpoint(@NotNull final XdebugConnection connection,
                                         @NotNull final BreakpointSetRequest request,
                                         @NotNull final PhpDebugProcess.RegisterBreakpointCallback callback) {
    connection.send(request, new DbgpResponseHandler<BreakpointSetResponse>() {
      @Override
      public void onSuccessResponse(@NotNull final BreakpointSetResponse message) {
        String breakpointId = message.getBreakpointId();
        if (StringUtil.isNotEmpty(breakpointId)) {
          callback.registered(breakpointId);
        } else {
          // An empty or missing id is reported to the callback as a failure. It is also logged
          // with the engine version, or "not detected", and the original request, to help diagnose
          // engines that reply without an id.
          callback.errorOccurred(PhpBundle.message("debug.php.breakpoint.failed.to.register"));
          Version version = connection.getEngineVersion();
          LOG.error("Invalid 'breakpoint_set' response, breakpoint id is empty. Engine: "
            + (version == null ? "not detected" : version) + "\n -> " + request);
        }
      }

      @Override
      public void onErrorResponse(@NotNull final ErrorResponse errorResponse) {
        callback.errorOccurred(errorResponse.getErrorMessage());
      }
    });
  }

  @Override
  public void unregisterBreakpoint(@NotNull final XdebugConnection connection,
                                   @NotNull final String breakpointId,
                                   @NotNull final PhpDebugProcess.UnregisterBreakpointCallback callback) {
    // The id is the one passed to callback.registered when the breakpoint was set. An engine error
    // is forwarded to the callback unchanged.
    connection.send(new BreakpointRemoveRequest(breakpointId), new DbgpResponseHandler<BreakpointRemoveResponse>() {

      @Override
      public void onSuccessResponse(@NotNull BreakpointRemoveResponse message) {
        callback.unregistered();
      }

      @Override
      public void onErrorResponse(@NotNull ErrorResponse errorResponse) {
        callback.errorOccurred(errorResponse.getErrorMessage());
      }
    });
  }

  @Override
  public void registerAdditionalActions(@NotNull final DefaultActionGroup leftToolbar,
                                        @NotNull final DefaultActionGroup topToolbar,
                                        @NotNull final PhpDebugProcess<XdebugConnection> process) {
    // Actions are looked up by id in ActionManager, so they must be registered under exactly these
    // ids.
    topToolbar.add(ActionManager.getInstance().getAction("XdebugShowValuesAddresses"));
    topToolbar.add(ActionManager.getInstance().getAction("PhpDebugHideEmptySuperGlobals"));

    // The cast requires the action registered under this id to be an
    // XdebugAddMethodToSkipListAction; binding it to the process lets it act on the current
    // session.
    actionAddToSkipList = (XdebugAddMethodToSkipListAction) ActionManager.getInstance().getAction("XdebugAddMethodToSkipListAction");
    actionAddToSkipList.setProcess(process);
    topToolbar.add(actionAddToSkipList);
  }

  @Override
  public XValueMarkerProvider<XdebugValue, String> createValueMarkerProvider() {
    // Values are matched for marking by the engine-reported address string. A value without an
    // address cannot be marked.
    return new XValueMarkerProvider<XdebugValue, String>(XdebugValue.class) {
      @Override
      public boolean canMark(@NotNull final XdebugValue value) {
        return value.getAddress() != null;
      }

      @Override
      public String getMarker(@NotNull final XdebugValue value) {
        return value.getAddress();
      }
    };
  }

  @Override
  public void registerHandlers(@NotNull final PhpDebugProcess<XdebugConnection> debugProcess) {
    XdebugConnection connection = debugProcess.getConnection();
    if (connection != null) {
      // A BREAK status opens a suspend context at the reported URL and line, carrying any
      // exception. Any other status just resumes the session in the IDE.
      connection.registerClassHandler(StatusResponse.class, new InputHandler<StatusResponse>() {
        @Override
        public void onResponse(@NotNull StatusResponse message) {
          switch (message.getStatus()) {
            case BREAK:
              onBreak(debugProcess, message.getUrl(), message.getException(), message.getLineNumber());
              break;
            default:
              debugProcess.getSession().resume();
          }
        }
      });

      // Program output sent over the debug connection is decoded with the project's debug output
      // encoding and printed to the console. It is dropped when there is no console or no session.
      connection.registerClassHandler(StdoutNotification.class, new InputHandler<StdoutNotification>() {
        @Override
        public void onResponse(@NotNull StdoutNotification message) {
          ConsoleView stdout = debugProcess.getExternalConnection();
          XDebugSession session = debugProcess.getSession();
          if (stdout != null && session != null) {
            final String data = message.getData(PhpDebugUtil.getDebugOutputEncoding(session.getProject()));
            stdout.print(data, ConsoleViewContentType.NORMAL_OUTPUT);
          }
        }
      });
    }
  }

  @Override
  public void registerErrorOutputHandler(@NotNull final XdebugConnection connection, @NotNull final PhpDebugProcess.ErrorOutputHandler handler) {
    // PHP errors reported by the engine are passed to the handler as their presentable text.
    connection.registerClassHandler(PhpErrorNotification.class, new InputHandler<PhpErrorNotification>() {
      @Override
      public void onResponse(@NotNull final PhpErrorNotification notification) {
        handler.onErrorOutput(notification.getPresentableMessage());
      }
    });
  }

  @Override
  public void startStepOver(@NotNull XdebugConnection connection) {
    // Sent with no response handler, unlike the multi-step operations below.
    connection.send(new StepOverRequest(), null);
  }

  @Override
  public void startStepInto(@NotNull XdebugConnection connection) {
    connection.send(new StepIntoRequest(), null);
  }

  @Override
  public void startFilteredStepInto(@NotNull final PhpDebugProcess<XdebugConnection> debugProcess,
                                    @NotNull final XdebugConnection connection,
                                    @NotNull final PhpStepFiltersConfiguration.State state) {
    // The first stack_get reply is not inspected; the chain only waits for it before stepping in.
    // After step_into completes, handleFilteredStepInto looks at the new top frame and may call
    // this method again, so filtered frames are stepped through repeatedly.
    connection.send(new StackGetRequest(), new DbgpResponseHandler<StackGetResponse>() {
      @Override
      public void onSuccessResponse(@NotNull final StackGetResponse message) {
        connection.send(new StepIntoRequest(), new DbgpResponseHandler<StatusResponse>() {
          @Override
          public void onSuccessResponse(@NotNull StatusResponse message) {
            handleFilteredStepInto(debugProcess, connection, state);
          }
        });
      }
    });
  }

  @Override
  public void startSmartStepInto(@NotNull final PhpDebugProcess<XdebugConnection> debugProcess) {
    XdebugConnection connection = debugProcess.getConnection();
    if (connection != null) {
      connection.send(new StackGetRequest(), new DbgpResponseHandler<StackGetResponse>() {
        @Override
        public void onSuccessResponse(@NotNull final StackGetResponse message) {
          List<DbgpStackFrame> frames = message.getStackFrames();
          int depth = frames.size();
          PhpSmartStepIntoState state = debugProcess.getSmartStepIntoState();
          // The caller must have created the smart step-into state before starting.
          assert state != null;
          // Recording the stack depth before stepping lets handleSmartStepInto tell whether
          // execution is still inside a call made from this line.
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

  /**
   * StepOver until the function has been entered.
   */
  public void smartStepInto(@NotNull final PhpDebugProcess<XdebugConnection> debugProcess, @NotNull final XdebugConnection connection) {
    // Steps over instead of into, so calls nested inside the candidate function are not entered
    // while the target is still being searched for.
    connection.send(new StepOverRequest(), new DbgpResponseHandler<StatusResponse>() {
      @Override
      public void onSuccessResponse(@NotNull StatusResponse message) {
        handleSmartStepInto(debugProcess, connection);
      }
    });
  }

  /**
   * Looping works by recursion through startFilteredStepInto: each skipped top frame triggers
   * another stack_get and step_into pair. The loop ends at the first frame isSkipped rejects, or
   * when the top frame is null.
   */
  private void handleFilteredStepInto(@NotNull final PhpDebugProcess<XdebugConnection> debugProcess,
                                      @NotNull final XdebugConnection connection,
                                      final PhpStepFiltersConfiguration.State state) {
    connection.send(new StackGetRequest(), new DbgpResponseHandler<StackGetResponse>() {
      @Override
      public void onSuccessResponse(@NotNull final StackGetResponse message) {
        List<DbgpStackFrame> frames = message.getStackFrames();
        assert !frames.isEmpty();

        DbgpStackFrame firstFrame = frames.get(0);
        if (firstFrame != null && isSkipped(firstFrame, state, debugProcess)) {
          debugProcess.log(PhpBundle.message("PhpStepFilters.log.frame", firstFrame.functionName, firstFrame.getRemoteFileUrl()));
          startFilteredStepInto(debugProcess, connection, state);
        }
        else {
          stopFilteredStepInto();
        }
      }

      private void stopFilteredStepInto() {
        // Filtered stepping always ends as achieved. The stack is then fetched again so the break
        // is shown at the current top frame; an engine error resumes instead of showing a stale
        // position.
        debugProcess.stopSmartStepInto(true);
        connection.send(new StackGetRequest(), new DbgpResponseHandler<StackGetResponse>() {
          @Override
          public void onSuccessResponse(@NotNull StackGetResponse message) {
            assert message.getStackFrames().size() > 0;
            DbgpStackFrame dbgpStackFrame = message.getStackFrames().get(0);
            final String remoteFileUrl = dbgpStackFrame.getRemoteFileUrl();
            final int line = dbgpStackFrame.getLine();
            XdebugDriver.onBreak(debugProcess, remoteFileUrl, null, line);
          }

          @Override
          public void onErrorResponse(@NotNull ErrorResponse errorResponse) {
            debugProcess.getSession().resume();
          }
        });
      }
    });
  }

  private void handleSmartStepInto(final @NotNull PhpDebugProcess<XdebugConnection> debugProcess,
                                   final @NotNull XdebugConnection connection) {
    connection.send(new StackGetRequest(), new DbgpResponseHandler<StackGetResponse>() {
      @Override
      public void onSuccessResponse(@NotNull final StackGetResponse message) {
        List<DbgpStackFrame> frames = message.getStackFrames();
        assert !frames.isEmpty();
        DbgpStackFrame firstFrame = frames.get(0);
        // functionName comes straight from the engine frame and is split below into an optional
        // class part and a method part.
        String name = firstFrame.functionName;

        PhpSmartStepIntoState state = debugProcess.getSmartStepIntoState();
        List<String> methodName = splitMethodName(name);
        // A class name is used only when the split yields exactly two parts. Otherwise only the
        // last part, as the method name, is matched.
        String className = methodName.size() == 2 ? methodName.get(0) : null;
        assert state != null;
        boolean achieved = state.isTargetFunctionReached(className, methodName.get(methodName.size() - 1));
        // Example: with an initial depth of 3, a step that lands at depth 4 in the wrong function
        // steps over and checks again. Once the target matches, or the depth falls back to 3 or
        // less (the call returned), stepping stops with the match result.
        if (!achieved && frames.size() > state.getInitialDepth()) {
          smartStepInto(debugProcess, connection);
        }
        else {
          stopSmartStepInto(achieved);
        }
      }

      private void stopSmartStepInto(boolean functionAchieved) {
        // Clears the smart step-into state before the break is reported. The stack is then
        // refetched so onBreak opens at the current top frame; an error resumes the session.
        debugProcess.stopSmartStepInto(functionAchieved);
        connection.send(new StackGetRequest(), new DbgpResponseHandler<StackGetResponse>() {
          @Override
          public void onSuccessResponse(@NotNull StackGetResponse message) {
            assert message.getStackFrames().size() > 0;
            DbgpStackFrame dbgpStackFrame = message.getStackFrames().get(0);
            final String remoteFileUrl = dbgpStackFrame.getRemoteFileUrl();
            final int line = dbgpStackFrame.getLine();
            XdebugDriver.onBreak(debugProcess, remoteFileUrl, null, line);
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
    // Attaches connection.stop() as the request's timeout action with a value of 1000, so the
    // connection is also stopped from the IDE side when the engine does not answer in time.
    final StopRequest request = new StopRequest();

    @NotNull Runnable
      stopAction = () -> connection.stop();

    request.setTimeout(1000, stopAction);
    connection.send(request, null);
  }

  /**
   * Handles the first pause after the engine connects. It either shows that position or resumes,
   * so a session does not stop on the first line unless asked to.
   */
  @Override
  public void start(@NotNull final PhpDebugProcess<XdebugConnection> debugProcess) {
    XdebugConnection connection = debugProcess.getConnection();
    if (connection == null) {
      return;
    }
    connection.send(new StackGetRequest(), new DbgpResponseHandler<StackGetResponse>() {
      @Override
      public void onSuccessResponse(@NotNull final StackGetResponse message) {
        assert message.getStackFrames().size() > 0;
        DbgpStackFrame dbgpStackFrame = message.getStackFrames().get(0);
        final String remoteFileUrl = dbgpStackFrame.getRemoteFileUrl();
        final int line = dbgpStackFrame.getLine();
        Project project = debugProcess.getSession().getProject();
        PhpProjectDebugConfiguration.State state = PhpProjectDebugConfiguration.getInstance(project).getState();
        // With "break at first line" enabled, all the checks below are skipped and the first line
        // is always shown.
        boolean breakAtFirstLine = state.isBreakAtFirstLine();
        if (!breakAtFirstLine) {
          PhpPathMapper pathMapper = debugProcess.getPathMapper();
          // Without a path mapper, no check is possible and the session breaks at the first line.
          if (pathMapper != null) {
            // check context
            VirtualFile localFile = pathMapper.getLocalFile(remoteFileUrl);
            if (localFile != null) {
              // A forced break needs all of these: the strategy allows forcing, the file is
              // outside all project scopes, the "outside project" setting is on, and the file is
              // not a PHP scratch. Otherwise the first line is shown only when an enabled line
              // breakpoint sits exactly on it.
              if (!(debugProcess.getStrategy().isAllowToForceBreak() && !GlobalSearchScope.allScope(project).contains(localFile)
                    && forceBreakOutsideTheProject(project, state, localFile))) {
                // no forced break: breakpoint must be checked
                XLineBreakpoint<XBreakpointProperties> breakpoint = PhpLineBreakpointType.findBreakpointAtLine(project, localFile, line);
                if (breakpoint == null || !breakpoint.isEnabled()) {
                  debugProcess.getSession().resume();
                  return;
                }
              }
            }
            else {
              // no local file mapped
              if (!debugProcess.getStrategy().isAllowToForceBreak() ||
                  !PhpProjectDebugConfiguration.getInstance(debugProcess.getSession().getProject()).getState()
                    .isXdebugForceBreakWhenNoPathMapping()) {
                debugProcess.getSession().resume();
                return;
              }
            }
          }
        }
        // Reached when a break is wanted. Passing a null exception marks it as an ordinary stop.
        XdebugDriver.onBreak(debugProcess, remoteFileUrl, null, line);
      }

      public boolean forceBreakOutsideTheProject(@NotNull final Project project,
                                                 @NotNull final PhpProjectDebugConfiguration.State state,
                                                 @NotNull final VirtualFile localFile) {

        // Scratch files are excluded from the outside-project forced break even though they lie
        // outside the project scope.
        return state.isXdebugForceBreakWhenOutsideProject() && !PhpRunUtil.isPhpScratch(project, localFile);
      }

      @Override
      public void onErrorResponse(@NotNull ErrorResponse errorResponse) {
        debugProcess.getSession().resume();
      }
    });
  }

  /**
   * Builds the suspend context for a pause. It logs the stop position and path mapping, then
   * requests the full stack and converts every engine frame before handing it to the process. If
   * the connection is already gone, only a log line is written.
   */
  public static void onBreak(@NotNull final PhpDebugProcess<XdebugConnection> debugProcess,
                             @NotNull final String remoteFileUrl,
                             @Nullable final DbgpExceptionBreak exception,
                             final int lineNumber) {
    final String remoteFilePath = XdebugDriver.urlToPath(remoteFileUrl);
    debugProcess.log(PhpBundle.message("debug.log.stop", remoteFileUrl, lineNumber));
    PhpPathMapper pathMapper = debugProcess.getPathMapper();
    if (pathMapper != null) {
      debugProcess.log(PhpBundle.message("debug.log.path.mapping.remote.local", remoteFileUrl, pathMapper.getLocalPath(remoteFileUrl)));
    }
    debugProcess.log(PhpBundle.message("debug.log.path.mapping.remote.extracted", remoteFileUrl, remoteFilePath));
    XdebugConnection connection = debugProcess.getConnection();
    if (connection == null) {
      debugProcess.log(PhpBundle.message("debug.log.connection.was.terminated", remoteFilePath, lineNumber));
      return;
    }
    connection.send(new StackGetRequest(), new DbgpResponseHandler<StackGetResponse>() {
      @Override
      public void onSuccessResponse(@NotNull final StackGetResponse message) {
        // Each frame gets this reloader so it can rerun onBreak with the same arguments,
        // rebuilding the whole stack and suspend context from the engine.
        Runnable reloader = () -> onBreak(debugProcess, remoteFileUrl, exception, lineNumber);
        List<DbgpStackFrame> dbgpStackFrames = message.getStackFrames();
        final List<PhpStackFrame> stackFrames = new ArrayList<>(dbgpStackFrames.size());
        for (final DbgpStackFrame dbgpStackFrame : dbgpStackFrames) {
          final String remoteFilePath = XdebugDriver.urlToPath(dbgpStackFrame.remoteFileUrl);
          final String functionName = dbgpStackFrame.functionName;
          final int line = dbgpStackFrame.line;
          // depth is the engine's own level. deep is the frame's index in the list being built, so
          // the first frame returned gets 0.
          final int depth = dbgpStackFrame.level;
          // Frames are created inside a read action, one per engine frame, in the order the engine
          // returned them.
          ApplicationManager.getApplication().runReadAction(() -> {
            int deep = stackFrames.size();
            stackFrames.add(new XdebugStackFrame(debugProcess, reloader, remoteFilePath, line, functionName, deep, depth, exception));
          });
        }
        if (exception != null) {
          debugProcess.log(PhpBundle.message("debug.log.exception.break", exception.getExceptionName(), exception.getMessage()));
        }
        PhpSuspendContext suspendContext = new PhpSuspendContext(stackFrames);
        // The exception name, or null for an ordinary stop, goes to onReady along with the frames.
        debugProcess.onReady(suspendContext, exception == null ? null : exception.getExceptionName());
      }
    });
  }

  public static @NotNull String urlToPath(@NotNull String url) {
    return url.startsWith("dbgp://") ? PhpPathMapper.urlToPath(url.substring("dbgp://".length())) : PhpPathMapper.urlToPath(url);
  }

  public static @NotNull String pathToUrl(@NotNull String path) {
    // Any path containing ".phar" anywhere gets the phar scheme; all other paths get file.
    // Separators are then turned into forward slashes, so Windows paths also form valid URLs.
    String url = path.contains(".phar") ? "phar://" + path : "file://" + path;
    url = url.replace(File.separator, "/");
    // "%" must be escaped before spaces. Otherwise the "%" of a fresh "%20" would become "%2520".
    // Example: "a%b c" becomes "a%25b%20c".
    url = StringUtil.replace(url, "%", "%25");
    url = StringUtil.replace(url, " ", "%20");
    return url;
  }
}
