/*
 * Connects the generic PHP debug driver to Xdebug's DBGp protocol. IDE actions become DBGp
 * requests sent over an XdebugConnection, and replies become callbacks on the debug process. Step,
 * resume and stop requests are sent without response handlers, and pauses are detected by the
 * status handler installed in registerHandlers, which routes BREAK to onBreak. start reads the
 * stack once when the session begins and decides whether to stop at the initial position or
 * resume. onBreak then fetches the full stack and hands the process a suspend context.
 */
package com.jetbrains.php.debug.xdebug.debugger;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.xdebugger.breakpoints.XBreakpointProperties;
import com.intellij.xdebugger.breakpoints.XLineBreakpoint;
import com.intellij.xdebugger.frame.XValueMarkerProvider;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;
import com.jetbrains.php.debug.common.PhpDebugDriver;
import com.jetbrains.php.debug.common.PhpDebugProcess;
import com.jetbrains.php.debug.common.PhpLineBreakpointType;
import com.jetbrains.php.debug.common.PhpStackFrame;
import com.jetbrains.php.debug.common.PhpSuspendContext;
import com.jetbrains.php.debug.connection.InputHandler;
import com.jetbrains.php.debug.xdebug.connection.XdebugConnection;
import com.jetbrains.php.debug.xdebug.dbgp.messages.BreakpointRemoveRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.BreakpointRemoveResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.BreakpointSetResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.ErrorResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.LineBreakpointSetRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.RunRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.StackGetRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.StackGetResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.StatusResponse;
import com.jetbrains.php.debug.xdebug.dbgp.messages.StepIntoRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.StepOutRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.StepOverRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.StopRequest;
import com.jetbrains.php.debug.xdebug.dbgp.model.DbgpStackFrame;
import com.jetbrains.php.debug.xdebug.handlers.DbgpResponseHandler;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XdebugDriver extends PhpDebugDriver<XdebugConnection> {
  /**
   * One shared instance with a private constructor; the class has no fields, so all per-session
   * state comes from the connection and process passed to each method.
   */
  public static final XdebugDriver INSTANCE = new XdebugDriver();

  private XdebugDriver() {
  }

  @NotNull
  @Override
  public String getSessionIdName() {
    return "ide key";
  }

  @Override
  public boolean isConditionalBreakpointSupported() {
    // Returns true because registerBreakpoint forwards a non-null condition, with its encoding,
    // into the line breakpoint request.
    return true;
  }

  @Override
  public void registerBreakpoint(@NotNull final XdebugConnection connection,
                                 @NotNull final String remoteFilePath,
                                 final int line,
                                 @Nullable final String condition,
                                 @NotNull final String encoding,
                                 @NotNull final PhpDebugProcess.RegisterBreakpointCallback callback) {
    // The request carries a file URL rather than a plain path, so the remote path is converted
    // before the request is built.
    String remoteFileUrl = PhpPathMapper.pathToUrl(remoteFilePath);
    LineBreakpointSetRequest request;
    // A null condition selects the two-argument request, so an unconditional breakpoint sends
    // neither a condition nor an encoding.
    if (condition != null) {
      request = new LineBreakpointSetRequest(remoteFileUrl, line, condition, encoding);
    }
    else {
      request = new LineBreakpointSetRequest(remoteFileUrl, line);
    }

    // The reply arrives asynchronously: success passes the breakpoint id from the response to the
    // callback, and failure passes only the error text.
    connection.send(request, new DbgpResponseHandler<BreakpointSetResponse>() {
      @Override
      public void onSuccessResponse(@NotNull BreakpointSetResponse message) {
        callback.registered(message.getBreakpointId());
      }

      @Override
      public void onErrorResponse(@NotNull ErrorResponse errorResponse) {
        callback.errorOccurred(errorResponse.getErrorMessage());
      }
    });
  }

  @Override
  public void unregisterBreakpoint(@NotNull XdebugConnection connection,
                                   @NotNull String breakpointId,
                                   @NotNull final PhpDebugProcess.UnregisterBreakpointCallback callback) {
    // Removal is by id, and each outcome reports once through the callback, either unregistered or
    // the server's error message.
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
  public void registerAdditionalActions(@NotNull DefaultActionGroup leftToolbar, @NotNull DefaultActionGroup topToolbar) {
    // Both actions are looked up by id in the global action manager and added to the top toolbar;
    // the left toolbar is not changed.
    topToolbar.add(ActionManager.getInstance().getAction("XdebugShowValuesAddresses"));
    topToolbar.add(ActionManager.getInstance().getAction("PhpDebugHideEmptySuperGlobals"));
  }

  @Override
  public XValueMarkerProvider<XdebugValue, String> createValueMarkerProvider() {
    return new XValueMarkerProvider<XdebugValue, String>(XdebugValue.class) {
      @Override
      public boolean canMark(@NotNull XdebugValue value) {
        // Only values that carry an address can be marked, and the address string itself is the
        // marker, so values with the same address share one marker.
        return value.getAddress() != null;
      }

      @Override
      public String getMarker(@NotNull XdebugValue value) {
        return value.getAddress();
      }
    };

  }

  @Override
  public void registerHandlers(@NotNull final PhpDebugProcess<XdebugConnection> debugProcess) {
    // If the process has no connection yet, no status handler is installed.
    final XdebugConnection connection = debugProcess.getConnection();
    if (connection != null) {
      connection.registerClassHandler(StatusResponse.class, new InputHandler<StatusResponse>() {
        @Override
        public void onResponse(@NotNull StatusResponse message) {
          // Any status other than BREAK resumes the process, so only BREAK leads to a suspend.
          switch (message.getStatus()) {
            case BREAK:
              XdebugDriver.onBreak(debugProcess, message.getUrl(), message.getLineNumber());
              break;
            default:
              debugProcess.resume();
          }
        }
      });
    }
  }

  /**
   * Intentionally empty: no error output handler is attached for this connection type, and the
   * handler argument is ignored.
   */
  @Override
  public void registerErrorOutputHandler(@NotNull XdebugConnection connection, @NotNull PhpDebugProcess.ErrorOutputHandler handler) {
  }

  @Override
  public void startStepOver(@NotNull XdebugConnection connection) {
    // The null handler means this call waits for no reply; the resulting status is seen through
    // the class handler set up in registerHandlers.
    connection.send(new StepOverRequest(), null);
  }

  @Override
  public void startStepInto(@NotNull XdebugConnection connection) {
    connection.send(new StepIntoRequest(), null);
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
  public void stop(@NotNull final XdebugConnection connection) {
    // The timeout is armed on the request before it is sent; if it fires, the connection is
    // stopped directly instead of waiting on the server.
    StopRequest request = new StopRequest();
    request.setTimeout(1000, new Runnable() {
      @Override
      public void run() {
        connection.stop();
      }
    });
    connection.send(request, null);
  }

  @Override
  public void start(@NotNull final PhpDebugProcess<XdebugConnection> debugProcess) {
    // Fetches the stack to learn where execution is when the session begins; the connection is
    // used here without the null check that registerHandlers performs.
    debugProcess.getConnection().send(new StackGetRequest(), new DbgpResponseHandler<StackGetResponse>() {
      @Override
      public void onSuccessResponse(@NotNull StackGetResponse message) {
        // Frame 0 is taken as the current position; the assert only acts when assertions are
        // enabled, and otherwise an empty list fails at get(0).
        assert message.getStackFrames().size() > 0;
        DbgpStackFrame dbgpStackFrame = message.getStackFrames().get(0);
        String remoteFileUrl = dbgpStackFrame.getRemoteFileUrl();
        int line = dbgpStackFrame.getLine();
        Project project = debugProcess.getSession().getProject();
        // With break-at-first-line enabled, all checks below are skipped and onBreak runs at the
        // initial position; a null path mapper skips them too.
        boolean breakAtFirstLine = PhpProjectDebugConfiguration.getInstance(project).getState().isBreakAtFirstLine();
        if (!breakAtFirstLine) {
          PhpPathMapper pathMapper = debugProcess.getPathMapper();
          if (pathMapper != null) {
            VirtualFile localFile = pathMapper.getLocalFile(remoteFileUrl);
            if (localFile != null) {
              // A file outside every project scope still forces a break, without any breakpoint,
              // when the strategy allows forced breaks and the outside-project option is set.
              if (debugProcess.getStrategy().isAllowToForceBreak() &&
                  !GlobalSearchScope.allScope(project).contains(localFile) &&
                  PhpProjectDebugConfiguration.getInstance(project).getState().isXdebugForceBreakWhenOutsideProject()) {
                // ok, let's break
              }
              else {
                XLineBreakpoint<XBreakpointProperties> breakpoint = PhpLineBreakpointType.findBreakpointAtLine(project, localFile, line);
                if (breakpoint == null || !breakpoint.isEnabled()) {
                  debugProcess.resume();
                  return;
                }
              }
            }
            else if (debugProcess.getStrategy().isAllowToForceBreak() &&
                     PhpProjectDebugConfiguration.getInstance(debugProcess.getSession().getProject()).getState()
                       .isXdebugForceBreakWhenNoPathMapping()) {
              // ok, let's break
            }
            else {
              debugProcess.resume();
              return;
            }
          }
        }
        onBreak(debugProcess, remoteFileUrl, line);
      }

      @Override
      public void onErrorResponse(@NotNull ErrorResponse errorResponse) {
        // A failed stack request resumes the script rather than leaving it paused with no suspend
        // context.
        debugProcess.resume();
      }
    });
  }

  public static void onBreak(@NotNull final PhpDebugProcess<XdebugConnection> debugProcess,
                             @NotNull final String remoteFileUrl,
                             final int lineNumber) {
    // The stop, the mapped local path (when a mapper exists) and the extracted remote path are
    // logged before the stack is requested.
    final String remoteFilePath = PhpPathMapper.extractPath(remoteFileUrl);
    debugProcess.log(PhpBundle.message("debug.log.stop", remoteFileUrl, lineNumber));
    PhpPathMapper pathMapper = debugProcess.getPathMapper();
    if (pathMapper != null) {
      debugProcess.log(PhpBundle.message("debug.log.path.mapping.remote.local", remoteFileUrl, pathMapper.getLocalPath(remoteFileUrl)));
    }

    debugProcess.log(PhpBundle.message("debug.log.path.mapping.remote.extracted", remoteFileUrl, remoteFilePath));
    XdebugConnection connection = debugProcess.getConnection();
    assert connection != null;
    connection.send(new StackGetRequest(), new DbgpResponseHandler<StackGetResponse>() {
      @Override
      public void onSuccessResponse(@NotNull StackGetResponse message) {
        // The reloader reruns onBreak with the same URL and line, which requests a fresh stack;
        // each frame receives it so it can trigger that refresh.
        final Runnable reloader = new Runnable() {
          @Override
          public void run() {
            onBreak(debugProcess, remoteFileUrl, lineNumber);
          }
        };
        List<DbgpStackFrame> dbgpStackFrames = message.getStackFrames();
        List<PhpStackFrame> stackFrames = new ArrayList<PhpStackFrame>(dbgpStackFrames.size());
        for (DbgpStackFrame dbgpStackFrame : dbgpStackFrames) {
          String remoteFilePath = PhpPathMapper.extractPath(dbgpStackFrame.remoteFileUrl);
          String functionName = dbgpStackFrame.functionName;
          int line = dbgpStackFrame.line;
          int depth = dbgpStackFrame.level;
          // The frame index is the list size before adding, so indices run 0, 1, 2 in the server's
          // order, while depth keeps the server's level value.
          stackFrames.add(new XdebugStackFrame(debugProcess, reloader, remoteFilePath, line, functionName, stackFrames.size(), depth));
        }
        // The process receives the suspend context only after every frame has been converted.
        debugProcess.onReady(new PhpSuspendContext(stackFrames));
      }
    });
  }
}
