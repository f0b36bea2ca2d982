/*
 * Translates the generic PHP debug driver operations into Zend Debugger protocol messages sent
 * over a ZendDebuggerConnection. Breakpoint, stepping, resume, start and stop calls each send one
 * request. Breakpoint requests attach a response handler that reports success or failure to the
 * caller's callback. registerHandlers installs handlers for messages the debugger sends without
 * being asked. When execution stops, onReady requests the call stack, rebuilds it as stack frames
 * with the newest first, and passes a suspend context to the debug process.
 */
package com.jetbrains.php.debug.zend.debugger;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.xdebugger.frame.XValueMarkerProvider;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.common.PhpDebugDriver;
import com.jetbrains.php.debug.common.PhpDebugProcess;
import com.jetbrains.php.debug.common.PhpStackFrame;
import com.jetbrains.php.debug.common.PhpSuspendContext;
import com.jetbrains.php.debug.connection.ConnectionStatus;
import com.jetbrains.php.debug.connection.InputHandler;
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
   * Shared instance; the constructor is private, so callers use only this object, and it keeps no
   * per-session fields.
   */
  public static final ZendDebuggerDriver INSTANCE = new ZendDebuggerDriver();

  private ZendDebuggerDriver() {
  }

  @Override
  public @NotNull String getSessionIdName() {
    return "session id";
  }

  @Override
  public boolean isConditionalBreakpointSupported() {
    // Reports that conditions are unsupported; registerBreakpoint accordingly never reads its
    // condition argument, nor its encoding.
    return false;
  }

  @Override
  public void registerBreakpoint(@NotNull ZendDebuggerConnection connection, @NotNull String remoteFilePath, int line,
                                 @Nullable String condition,
                                 @NotNull String encoding, @NotNull final PhpDebugProcess.RegisterBreakpointCallback callback) {
    connection.send(new AddLineBreakpointRequest(remoteFilePath, line + 1),
                    new ZendDebuggerResponseHandler<AddBreakpointResponse>() {
                      @Override
                      public void onSuccessResponse(@NotNull AddBreakpointResponse message) {
                        // The numeric breakpoint id is turned into a string here;
                        // unregisterBreakpoint parses the same string back to an int.
                        callback.registered(String.valueOf(message.getBreakpointId()));
                      }

                      @Override
                      public void onErrorResponse(@NotNull AddBreakpointResponse message) {
                        callback.errorOccurred("Cannot add breakpoint");
                      }
                    });
  }

  @Override
  public void unregisterBreakpoint(@NotNull ZendDebuggerConnection connection, @NotNull String breakpointId,
                                   @NotNull final PhpDebugProcess.UnregisterBreakpointCallback callback) {
    // Reverses the String.valueOf in registerBreakpoint; an id that is not a decimal number throws
    // NumberFormatException before any request is sent.
    int id = Integer.parseInt(breakpointId);
    connection.send(new DeleteBreakpointRequest(id), new ZendDebuggerResponseHandler<DeleteBreakpointResponse>() {
      @Override
      public void onSuccessResponse(@NotNull DeleteBreakpointResponse response) {
        callback.unregistered();
      }

      @Override
      public void onErrorResponse(@NotNull DeleteBreakpointResponse response) {
        callback.errorOccurred("Cannot remote breakpoint");
      }
    });
  }

  @Override
  public void registerAdditionalActions(@NotNull DefaultActionGroup leftToolbar, @NotNull DefaultActionGroup topToolbar) {
    topToolbar.add(ActionManager.getInstance().getAction("PhpDebugHideEmptySuperGlobals"));
  }

  @Override
  public XValueMarkerProvider<ZendDebuggerValue, String> createValueMarkerProvider() {
    return null;
  }

  @Override
  public void registerHandlers(@NotNull PhpDebugProcess<ZendDebuggerConnection> debugProcess) {
    // Without a connection no handlers are installed, and notifications from the debugger would go
    // unprocessed.
    ZendDebuggerConnection connection = debugProcess.getConnection();
    if (connection == null) {
      return;
    }

    // Handlers are keyed by message class; the script-end handler is built from the connection
    // alone, while the others take the whole debug process.
    connection.registerClassHandler(ReadyNotification.class, new ReadyNotificationHandler(debugProcess));
    connection.registerClassHandler(GetFileContentNotification.class, new GetFileContentNotificationHandler(debugProcess));
    connection.registerClassHandler(GetFileContentFastNotification.class, new GetFileContentFastNotificationHandler(debugProcess));
    connection.registerClassHandler(ScriptEndNotification.class, new ScriptEndNotificationHandler(connection));
    // A start-process-file notification is answered at once with a continue notification, so the
    // debugger is not left waiting on the IDE for that file.
    connection.registerClassHandler(StartProcessFileNotification.class, new InputHandler<StartProcessFileNotification>() {
      @Override
      public void onResponse(@NotNull StartProcessFileNotification message) {
        connection.send(new ContinueProcessFileNotification());
      }
    });
  }

  @Override
  public void registerErrorOutputHandler(@NotNull ZendDebuggerConnection connection,
                                         @NotNull final PhpDebugProcess.ErrorOutputHandler handler) {
    // Same formatting as the static registerErrorOutputHandler, but the text goes to the supplied
    // handler instead of straight to the debug process console.
    connection.registerClassHandler(PhpErrorNotification.class, new InputHandler<PhpErrorNotification>() {
      @Override
      public void onResponse(@NotNull PhpErrorNotification message) {
        String errorText = message.getText();
        String filename = message.getFilename();
        int lineNumber = message.getLineNumber();
        String errorName = ZendDebugUtil.getErrorName(message.getErrorType());

        // The error type is first mapped to a readable name; the line number is passed as a string
        // into the localized format.
        handler.onErrorOutput(PhpBundle.message("debug.process.console.error.format", errorName, errorText, filename,
                                                String.valueOf(lineNumber)));
      }
    });
  }

  @Override
  public void startStepOver(@NotNull ZendDebuggerConnection connection) {
    // Sent with no response handler, so no reply is processed here; the stepping commands below
    // follow the same pattern.
    connection.send(new StepOverRequest(), null);
  }

  @Override
  public void startStepInto(@NotNull ZendDebuggerConnection connection) {
    connection.send(new StepIntoRequest(), null);
  }

  @Override
  public void startStepOut(@NotNull ZendDebuggerConnection connection) {
    connection.send(new StepOutRequest(), null);
  }

  @Override
  public void resume(@NotNull ZendDebuggerConnection connection) {
    connection.send(new GoRequest(), null);
  }

  @Override
  public void stop(@NotNull ZendDebuggerConnection connection) {
    // Nothing is sent unless connected; the close notification goes out before stop() so it is
    // written while the connection is still open.
    if (connection.getStatus() == ConnectionStatus.CONNECTED) {
      connection.send(new SessionCloseNotification());
      connection.stop();
    }
  }

  @Override
  public void start(@NotNull PhpDebugProcess<ZendDebuggerConnection> debugProcess) {
    debugProcess.getConnection().send(new StartRequest(), null);
  }

  // static methods
  public static void onReady(final @NotNull PhpDebugProcess<ZendDebuggerConnection> debugProcess, final @NotNull String remoteFileName,
                             final int lineNumber) {
    // Logs the stop location, then the remote-to-local mapping if a path mapper exists; the mapped
    // path is only logged, and the frames still use the remote file name.
    debugProcess.log(PhpBundle.message("debug.log.stop", remoteFileName, lineNumber));

    PhpPathMapper pathMapper = debugProcess.getPathMapper();
    if (pathMapper != null) {
      String path = pathMapper.getLocalPath(remoteFileName);
      debugProcess.log(PhpBundle.message("debug.log.path.mapping.remote.local", remoteFileName, path));
    }

    ZendDebuggerConnection connection = debugProcess.getConnection();
    assert connection != null;
    // The call stack is fetched asynchronously; the suspend context is created only once this
    // response succeeds, and an error response has no handler here.
    connection.send(new GetCallStackRequest(), new ZendDebuggerResponseHandler<GetCallStackResponse>() {
      @Override
      public void onSuccessResponse(@NotNull GetCallStackResponse response) {
        List<GetCallStackResponse.StackFrame> stackFrames = response.getStackFrames();
        int stackFramesSize = stackFrames.size();
        // The code relies on at least one entry, since the last entry is read as the current
        // frame.
        assert stackFramesSize > 0;

        final List<PhpStackFrame> zendStackFrames = new ArrayList<PhpStackFrame>();

        // top stack frame position is the current stop location
        GetCallStackResponse.StackFrame frame = stackFrames.get(stackFramesSize - 1);

        // reloads the call stack for the current stop location
        Runnable reloader = new Runnable() {
          @Override
          public void run() {
            // Reloading repeats the whole onReady with the original file and line, sending a fresh
            // call-stack request and producing a new suspend context.
            onReady(debugProcess, remoteFileName, lineNumber);
          }
        };

        // Frame 0 takes its position from the stop location passed in, not from the response,
        // while its function name and parameters come from the last entry.
        zendStackFrames.add(new ZendDebuggerStackFrame(debugProcess, 0, stackFramesSize, remoteFileName, lineNumber,
                                                       frame.getCalledFunctionName(), frame.getParameters(), reloader));

        // Frame indices count up from 1 while the response is walked backwards, so the returned
        // list runs from innermost to outermost.
        int index = 1;
        for (int i = stackFramesSize - 2; i > -1; i--) {
          // Position comes from the caller fields of entry i+1 and parameters from entry i. With 3
          // entries: i=1 uses caller data of entry 2 and parameters of entry 1 for index 1; i=0
          // uses caller data of entry 1 and parameters of entry 0 for index 2.
          frame = stackFrames.get(i + 1);

          String filename = frame.getCallerFileName();
          int debugLine = frame.getCallerLineNumber();
          String functionName = frame.getCallerFunctionName();

          zendStackFrames.add(new ZendDebuggerStackFrame(debugProcess, index, stackFramesSize, filename, debugLine, functionName,
                                                         stackFrames.get(i).getParameters(), reloader));
          index++;
        }

        // Each frame also received the total count, stackFramesSize, so every frame knows the
        // depth of the whole stack.
        debugProcess.onReady(new PhpSuspendContext(zendStackFrames));
      }
    });
  }

  /**
   * Static variant bound to one debug process; it prints formatted PHP errors directly to that
   * process's error output.
   */
  public static void registerErrorOutputHandler(final @NotNull PhpDebugProcess<ZendDebuggerConnection> debugProcess) {
    ZendDebuggerConnection connection = debugProcess.getConnection();
    assert connection != null;

    connection.registerClassHandler(PhpErrorNotification.class, new InputHandler<PhpErrorNotification>() {
      @Override
      public void onResponse(@NotNull PhpErrorNotification message) {
        String errorText = message.getText();
        String filename = message.getFilename();
        int lineNumber = message.getLineNumber();

        String errorName = ZendDebugUtil.getErrorName(message.getErrorType());

        debugProcess.printErrorOutput(PhpBundle.message("debug.process.console.error.format", errorName, errorText, filename,
                                                        String.valueOf(lineNumber)));
      }
    });
  }

  public static void registerOutputHandler(final @NotNull PhpDebugProcess<ZendDebuggerConnection> debugProcess) {
    ZendDebuggerConnection connection = debugProcess.getConnection();
    assert connection != null;

    // Script output text is forwarded unchanged to the debug process's script output.
    connection.registerClassHandler(OutputNotification.class, new InputHandler<OutputNotification>() {
      @Override
      public void onResponse(@NotNull OutputNotification message) {
        debugProcess.printScriptOutput(message.getText());
      }
    });
  }
}
