/*
 * Adapts the generic PHP debug driver to the Zend Debugger protocol by turning each debugger
 * action into a request message on a ZendDebuggerConnection, with replies routed to callbacks
 * through response handlers. Only line breakpoints are supported; conditional and exception
 * breakpoints are reported as unsupported. When the script suspends, onReady asks the server for
 * the call stack and turns it into stack frames for a suspend context. Smart step into keeps its
 * progress in the process's shared PhpSmartStepIntoState: it records the starting stack depth
 * before the first step into, and later compares the new depth and callee name against that state
 * to decide whether to stop, step out or step in again.
 */
package com.jetbrains.php.debug.zend.debugger;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.xdebugger.breakpoints.XBreakpoint;
import com.intellij.xdebugger.breakpoints.XBreakpointProperties;
import com.intellij.xdebugger.frame.XValueMarkerProvider;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.common.PhpDebugDriver;
import com.jetbrains.php.debug.common.PhpDebugProcess;
import com.jetbrains.php.debug.common.PhpStackFrame;
import com.jetbrains.php.debug.common.PhpSuspendContext;
import com.jetbrains.php.debug.common.smartStepInto.PhpSmartStepIntoState;
import com.jetbrains.php.debug.connection.ConnectionStatus;
import com.jetbrains.php.debug.connection.InputHandler;
import com.jetbrains.php.debug.stepFilters.PhpStepFiltersConfiguration;
import com.jetbrains.php.debug.zend.ZendDebugUtil;
import com.jetbrains.php.debug.zend.connection.ZendDebuggerConnection;
import com.jetbrains.php.debug.zend.handlers.GetFileContentFastNotificationHandler;
import com.jetbrains.php.debug.zend.handlers.GetFileContentNotificationHandler;
import com.jetbrains.php.debug.zend.handlers.ReadyNotificationHandler;
import com.jetbrains.php.debug.zend.handlers.ScriptEndNotificationHandler;
import com.jetbrains.php.debug.zend.handlers.ZendDebuggerResponseHandler;
import com.jetbrains.php.debug.zend.messages.AddBreakpointResponse;
import com.jetbrains.php.debug.zend.messages.AddLineBreakpointRequest;
import com.jetbrains.php.debug.zend.messages.ContinueProcessFileNotification;
import com.jetbrains.php.debug.zend.messages.DeleteBreakpointRequest;
import com.jetbrains.php.debug.zend.messages.DeleteBreakpointResponse;
import com.jetbrains.php.debug.zend.messages.GetCallStackRequest;
import com.jetbrains.php.debug.zend.messages.GetCallStackResponse;
import com.jetbrains.php.debug.zend.messages.GetFileContentFastNotification;
import com.jetbrains.php.debug.zend.messages.GetFileContentNotification;
import com.jetbrains.php.debug.zend.messages.GoRequest;
import com.jetbrains.php.debug.zend.messages.OutputNotification;
import com.jetbrains.php.debug.zend.messages.PhpErrorNotification;
import com.jetbrains.php.debug.zend.messages.ReadyNotification;
import com.jetbrains.php.debug.zend.messages.ScriptEndNotification;
import com.jetbrains.php.debug.zend.messages.SessionCloseNotification;
import com.jetbrains.php.debug.zend.messages.StartProcessFileNotification;
import com.jetbrains.php.debug.zend.messages.StartRequest;
import com.jetbrains.php.debug.zend.messages.StepIntoRequest;
import com.jetbrains.php.debug.zend.messages.StepOutRequest;
import com.jetbrains.php.debug.zend.messages.StepOverRequest;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ZendDebuggerDriver extends PhpDebugDriver<ZendDebuggerConnection> {
  /**
   * The only instance, since the constructor is private; all per-session data lives in the
   * connection and debug process passed to each method.
   */
  public static final ZendDebuggerDriver INSTANCE = new ZendDebuggerDriver();

  @NotNull
  @Override
  public String getSessionIdName() {
    return "session id";
  }

  @Override
  public boolean isConditionalBreakpointSupported(final XBreakpoint<? extends XBreakpointProperties> breakpoint) {
    // Answers false for every breakpoint, so conditions are never offered for this debugger.
    return false;
  }

  @Override
  public boolean isExceptionalBreakpointSupported() {
    return false;
  }

  @Override
  public void registerBreakpoint(@NotNull ZendDebuggerConnection connection,
                                 @NotNull String remoteFilePath,
                                 int line,
                                 @Nullable String condition,
                                 @NotNull String encoding,
                                 @NotNull PhpDebugProcess.RegisterBreakpointCallback callback) {
    // The request carries line + 1, so a line of 9 is sent as 10; condition and encoding are not
    // sent. The numeric id from the server becomes the breakpoint id string that
    // unregisterBreakpoint later parses back.
    connection.send(new AddLineBreakpointRequest(remoteFilePath, line + 1), new ZendDebuggerResponseHandler<AddBreakpointResponse>() {
      @Override
      public void onSuccessResponse(@NotNull final AddBreakpointResponse message) {
        callback.registered(String.valueOf(message.getBreakpointId()));
      }

      @Override
      public void onErrorResponse(@NotNull AddBreakpointResponse message) {
        callback.errorOccurred("Cannot add breakpoint");
      }
    });
  }

  @Override
  public void registerExceptionBreakpoint(@NotNull final ZendDebuggerConnection connection,
                                          @NotNull String exception,
                                          @NotNull PhpDebugProcess.RegisterBreakpointCallback callback) {
    // Fails at once with a localized message; no request is sent to the server.
    callback.errorOccurred(PhpBundle.message("debug.php.exception.breakpoint.zend.not.supported"));
  }

  @Override
  public void unregisterBreakpoint(@NotNull ZendDebuggerConnection connection,
                                   @NotNull String breakpointId,
                                   @NotNull PhpDebugProcess.UnregisterBreakpointCallback callback) {
    // Ids built by registerBreakpoint are decimal strings, so they parse back; a non-numeric id
    // makes Integer.parseInt throw before anything is sent.
    int id = Integer.parseInt(breakpointId);
    connection.send(new DeleteBreakpointRequest(id), new ZendDebuggerResponseHandler<DeleteBreakpointResponse>() {
      @Override
      public void onSuccessResponse(@NotNull DeleteBreakpointResponse message) {
        callback.unregistered();
      }

      @Override
      public void onErrorResponse(@NotNull DeleteBreakpointResponse message) {
        callback.errorOccurred("Cannot remote breakpoint");
      }
    });
  }

  @Override
  public void registerAdditionalActions(@NotNull DefaultActionGroup leftToolbar,
                                        @NotNull DefaultActionGroup topToolbar,
                                        @NotNull PhpDebugProcess process) {
    // Only the top toolbar gets an action, looked up by its registered id.
    AnAction action = ActionManager.getInstance().getAction("PhpDebugHideEmptySuperGlobals");
    topToolbar.add(action);
  }

  @Override
  public XValueMarkerProvider<ZendDebuggerValue, String> createValueMarkerProvider() {
    // No value marker provider is supplied for Zend values.
    return null;
  }

  /**
   * Register handlers for special messages
   */
  @Override
  public void registerHandlers(@NotNull final PhpDebugProcess<ZendDebuggerConnection> debugProcess) {
    final ZendDebuggerConnection connection = debugProcess.getConnection();
    // Without a connection no handlers are registered and the call does nothing.
    if (connection == null) return;
    connection.registerClassHandler(ReadyNotification.class, new ReadyNotificationHandler(debugProcess));
    connection.registerClassHandler(GetFileContentNotification.class, new GetFileContentNotificationHandler(debugProcess));
    connection.registerClassHandler(GetFileContentFastNotification.class, new GetFileContentFastNotificationHandler(debugProcess));
    // Unlike the other handlers, this one is given the connection rather than the debug process.
    connection.registerClassHandler(ScriptEndNotification.class, new ScriptEndNotificationHandler(connection));
    connection.registerClassHandler(StartProcessFileNotification.class, new InputHandler<StartProcessFileNotification>() {
      @Override
      public void onResponse(@NotNull StartProcessFileNotification message) {
        // Each start-of-file notification is answered straight away with a continue notification,
        // so the server goes on processing the file without waiting on the IDE.
        connection.send(new ContinueProcessFileNotification());
      }
    });
  }

  @Override
  public void registerErrorOutputHandler(@NotNull ZendDebuggerConnection connection,
                                         @NotNull PhpDebugProcess.ErrorOutputHandler handler) {
    // Each PHP error notification is formatted into one console line and passed to the caller's
    // handler.
    connection.registerClassHandler(PhpErrorNotification.class, new InputHandler<PhpErrorNotification>() {
      @Override
      public void onResponse(@NotNull PhpErrorNotification message) {
        String errorText = message.getText();
        String filename = message.getFilename();
        int lineNumber = message.getLineNumber();
        String errorName = ZendDebugUtil.getErrorName(message.getErrorType());
        // The arguments go to the format string in the order error name, text, file name, then the
        // line number as a string.
        handler.onErrorOutput(PhpBundle.message("debug.process.console.error.format", errorName, errorText, filename, String.valueOf(lineNumber)));
      }
    });
  }

  /**
   * Perform step over
   */
  @Override
  public void startStepOver(@NotNull ZendDebuggerConnection connection) {
    // Passing null as the handler means no callback runs for a reply to this request.
    connection.send(new StepOverRequest(), null);
  }

  /**
   * Perform step into
   */
  @Override
  public void startStepInto(@NotNull ZendDebuggerConnection connection) {
    connection.send(new StepIntoRequest(), null);
  }

  @Override
  public void startFilteredStepInto(@NotNull PhpDebugProcess<ZendDebuggerConnection> debugProcess,
                                    @NotNull ZendDebuggerConnection connection,
                                    @NotNull PhpStepFiltersConfiguration.State state) {
    // Step filters are not applied; falls back to a plain step into
    startStepInto(connection);
  }

  @Override
  public void startSmartStepInto(@NotNull final PhpDebugProcess<ZendDebuggerConnection> debugProcess) {
    // Without a connection smart step into does nothing.
    final ZendDebuggerConnection connection = debugProcess.getConnection();
    if (connection == null) return;

    // The stack is fetched before stepping so the starting depth is known; for example, a
    // three-frame stack stores an initial depth of 3, and later stops are measured against it.
    connection.send(new GetCallStackRequest(), new ZendDebuggerResponseHandler<GetCallStackResponse>() {
      @Override
      public void onSuccessResponse(@NotNull GetCallStackResponse message) {
        List<GetCallStackResponse.StackFrame> stackFrames = message.getStackFrames();
        int stackDepth = stackFrames.size();
        PhpSmartStepIntoState smartStepIntoState = debugProcess.getSmartStepIntoState();
        // The caller must have created the smart step state on the process before calling this.
        assert smartStepIntoState != null;
        smartStepIntoState.setInitialDepth(stackDepth);
        startStepInto(connection);
      }
    });
  }

  /**
   * Finds the class of $this at the current stop and then runs the smart step decision. If the
   * evaluation fails, for example outside an object context, the decision still runs with a null
   * class name.
   */
  public static void onSmartStepInto(@NotNull final PhpDebugProcess<ZendDebuggerConnection> debugProcess,
                                     @NotNull final String fileName,
                                     final int currentLine) {
    final ZendDebuggerConnection connection = debugProcess.getConnection();
    if (connection == null) return;
    debugProcess.evalString("get_class($this)", new PhpDebugProcess.StringEvaluateCallback() {
      @Override
      public void evaluated(@NotNull String result) {
        handleSmartStepInto(debugProcess, result, fileName, currentLine, connection);
      }

      @Override
      public void errorOccurred() {
        handleSmartStepInto(debugProcess, null, fileName, currentLine, connection);
      }
    });
  }

  private static void handleSmartStepInto(@NotNull final PhpDebugProcess<ZendDebuggerConnection> debugProcess,
                                          @Nullable final String className,
                                          @NotNull final String fileName,
                                          final int currentLine,
                                          @NotNull final ZendDebuggerConnection connection) {
    final PhpSmartStepIntoState state = debugProcess.getSmartStepIntoState();
    assert state != null;
    // The decision uses a fresh call stack. With an initial depth of 3, a stop with 4 frames means
    // a call was entered: its callee is checked against the target, stopping on a match and
    // stepping out otherwise. A stop at depth 3 or less that the state still sees as the start
    // position (same depth and line) steps in again; any other stop ends smart step into without
    // success.
    connection.send(new GetCallStackRequest(), new ZendDebuggerResponseHandler<GetCallStackResponse>() {
      @Override
      public void onSuccessResponse(@NotNull GetCallStackResponse message) {
        List<GetCallStackResponse.StackFrame> stackFrames = message.getStackFrames();
        assert !stackFrames.isEmpty();
        int stackDepth = stackFrames.size();
        if (stackDepth > state.getInitialDepth()) {
          // The last list element is the innermost frame, the same ordering onReady relies on.
          GetCallStackResponse.StackFrame topStackFrame = stackFrames.get(stackFrames.size() - 1);
          String functionName = topStackFrame.getCalledFunctionName();
          if (state.isTargetFunctionReached(className, functionName)) {
            stopSmartStepInto(true);
          }
          else {
            // Stepping out of a call that is not the target returns to the caller so the next
            // candidate call can be tried.
            connection.send(new StepOutRequest(), null);
          }
        }
        else if (state.isOnStartPosition(stackDepth, currentLine)) {
          connection.send(new StepIntoRequest(), null);
        }
        else {
          stopSmartStepInto(false);
        }
      }

      // Ends smart step into on the process first, then reports a normal suspension at the file
      // and line this stop was reached with.
      private void stopSmartStepInto(boolean functionAchieved) {
        debugProcess.stopSmartStepInto(functionAchieved);
        ZendDebuggerDriver.onReady(debugProcess, fileName, currentLine);
      }
    });
  }

  /**
   * Perform step out
   */
  @Override
  public void startStepOut(@NotNull ZendDebuggerConnection connection) {
    connection.send(new StepOutRequest(), null);
  }

  /**
   * Perform go
   */
  @Override
  public void resume(@NotNull final ZendDebuggerConnection connection) {
    connection.send(new GoRequest(), null);
  }

  /**
   * Perform session closing
   */
  @Override
  public void stop(@NotNull final ZendDebuggerConnection connection) {
    // Only a connected session is closed: the close notification is sent before the connection is
    // stopped. In any other state nothing happens.
    if (connection.getStatus() == ConnectionStatus.CONNECTED) {
      connection.send(new SessionCloseNotification());
      connection.stop();
    }
  }

  /**
   * Perform session starting
   */
  @Override
  public void start(@NotNull final PhpDebugProcess<ZendDebuggerConnection> debugProcess) {
    final ZendDebuggerConnection connection = debugProcess.getConnection();
    // Without a connection no start request is sent.
    if (connection == null) return;
    connection.send(new StartRequest(), null);
  }

  /**
   * Called when the script is suspended; builds the stack frames and reports the suspend context
   */
  public static void onReady(@NotNull final PhpDebugProcess<ZendDebuggerConnection> debugProcess,
                             @NotNull final String remoteFileName,
                             final int lineNumber) {
    // The path mapping is only logged; the frames built below keep the remote file name.
    debugProcess.log(PhpBundle.message("debug.log.stop", remoteFileName, lineNumber));
    final PhpPathMapper pathMapper = debugProcess.getPathMapper();
    if (pathMapper != null) {
      String localPath = pathMapper.getLocalPath(remoteFileName);
      debugProcess.log(PhpBundle.message("debug.log.path.mapping.remote.local", remoteFileName, localPath));
    }

    final ZendDebuggerConnection connection = debugProcess.getConnection();
    if (connection == null) return;
    // The suspension is reported only after the call stack reply arrives, so nothing is shown if
    // the request gets no successful response.
    connection.send(new GetCallStackRequest(), new ZendDebuggerResponseHandler<GetCallStackResponse>() {
      @Override
      public void onSuccessResponse(@NotNull GetCallStackResponse message) {
        List<GetCallStackResponse.StackFrame> stackFrames = message.getStackFrames();
        int stackFramesSize = stackFrames.size();
        assert stackFramesSize > 0;

        List<PhpStackFrame> zendStackFrames = new ArrayList<>();
        // The innermost frame is placed at depth 0 using the file and line passed in, with the
        // callee name and parameters from the last stack entry.
        GetCallStackResponse.StackFrame topStackFrame = stackFrames.get(stackFramesSize - 1);
        // Lets a frame rebuild the whole suspend context by running onReady again with the same
        // position.
        Runnable reloader = () -> onReady(debugProcess, remoteFileName, lineNumber);
        zendStackFrames.add(new ZendDebuggerStackFrame(debugProcess, 0, stackFramesSize, remoteFileName, lineNumber,
                                                       topStackFrame.getCalledFunctionName(), topStackFrame.getParameters(), reloader));
        debugProcess.log(PhpBundle.message("debug.log.stack.frame", remoteFileName, lineNumber, topStackFrame.getCalledFunctionName()));
        // Walks from the second-to-last entry down to index 0, so frames are added innermost
        // first. Each frame takes its location from the caller fields of entry i + 1 and its
        // parameters from entry i. With three entries: depth 0 comes from entry 2; for i = 1,
        // depth 1 uses entry 2's caller file, line and function with entry 1's parameters; for i =
        // 0, depth 2 uses entry 1's caller data with entry 0's parameters.
        for (int i = stackFramesSize - 2; i > -1; i--) {
          GetCallStackResponse.StackFrame stackFrame = stackFrames.get(i + 1);
          String callerFileName = stackFrame.getCallerFileName();
          int callerLineNumber = stackFrame.getCallerLineNumber();
          String callerFunctionName = stackFrame.getCallerFunctionName();
          // Depth counts outward from the innermost frame: with size 3, i = 1 gives 1 and i = 0
          // gives 2.
          int depth = stackFramesSize - i - 1;

          debugProcess.log(PhpBundle.message("debug.log.stack.frame", callerFileName, callerLineNumber, callerFunctionName));
          zendStackFrames.add(
            new ZendDebuggerStackFrame(debugProcess, depth, stackFramesSize, callerFileName, callerLineNumber, callerFunctionName,
                                       stackFrames.get(i).getParameters(), reloader));
        }

        // The frames list is already innermost first, which is the order handed to the suspend
        // context.
        debugProcess.onReady(new PhpSuspendContext(zendStackFrames), null);
      }
    });
  }

  /**
   * Unlike the instance method of the same name, this writes errors straight to the debug
   * process's error output, and it asserts that a connection already exists.
   */
  public static void registerErrorOutputHandler(@NotNull final PhpDebugProcess<ZendDebuggerConnection> debugProcess) {
    ZendDebuggerConnection connection = debugProcess.getConnection();
    assert connection != null;
    connection.registerClassHandler(PhpErrorNotification.class, new InputHandler<PhpErrorNotification>() {
      @Override
      public void onResponse(@NotNull PhpErrorNotification message) {
        String errorText = message.getText();
        String filename = message.getFilename();
        int lineNumber = message.getLineNumber();
        String errorName = ZendDebugUtil.getErrorName(message.getErrorType());
        debugProcess.printErrorOutput(PhpBundle.message("debug.process.console.error.format", errorName, errorText, filename, String.valueOf(lineNumber)));
      }
    });
  }

  /**
   * Forwards the text of each script output notification unchanged to the process's script output;
   * a connection must already exist.
   */
  public static void registerOutputHandler(@NotNull final PhpDebugProcess<ZendDebuggerConnection> debugProcess) {
    ZendDebuggerConnection connection = debugProcess.getConnection();
    assert connection != null;
    connection.registerClassHandler(OutputNotification.class, new InputHandler<OutputNotification>() {
      @Override
      public void onResponse(@NotNull OutputNotification message) {
        debugProcess.printScriptOutput(message.getText());
      }
    });
  }

  /**
   * Kept private so INSTANCE stays the only instance.
   */
  private ZendDebuggerDriver() {
  }
}
