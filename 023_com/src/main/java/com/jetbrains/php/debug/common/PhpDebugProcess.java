/*
 * Connects an IntelliJ debugger session to one PHP debug connection at a time, sending protocol
 * commands through a driver and leaving environment-specific choices (path mapping, whether a
 * disconnect ends the session, error output) to a strategy. connect stores the connection and
 * subscribes to its status. A CONNECTED status registers handlers, initializes the connection, and
 * then registers breakpoints and starts the driver. A DISCONNECTED status clears the connection
 * and refreshes the breakpoint handlers. When the script suspends, onReady first removes any
 * temporary run-to-position breakpoint, then matches the stop against exception or line
 * breakpoints, evaluating conditions and log expressions over the connection before reporting to
 * the session. Connection and stop flags are shared across threads under one lock, and each
 * stepping command records its kind for onReady to read.
 */
package com.jetbrains.php.debug.common;

import com.intellij.execution.console.LanguageConsoleBuilder;
import com.intellij.execution.console.LanguageConsoleView;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.execution.ui.ExecutionConsole;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.ui.AppUIUtil;
import com.intellij.xdebugger.XDebugProcess;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebugSessionListener;
import com.intellij.xdebugger.XExpression;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.breakpoints.XBreakpoint;
import com.intellij.xdebugger.breakpoints.XBreakpointHandler;
import com.intellij.xdebugger.breakpoints.XBreakpointProperties;
import com.intellij.xdebugger.breakpoints.XLineBreakpoint;
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider;
import com.intellij.xdebugger.frame.XCompositeNode;
import com.intellij.xdebugger.frame.XSuspendContext;
import com.intellij.xdebugger.frame.XValueMarkerProvider;
import com.intellij.xdebugger.stepping.XSmartStepIntoHandler;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.PhpDebuggerEditorsProvider;
import com.jetbrains.php.debug.common.smartStepInto.PhpSmartStepIntoHandler;
import com.jetbrains.php.debug.common.smartStepInto.PhpSmartStepIntoState;
import com.jetbrains.php.debug.connection.ConnectionListener;
import com.jetbrains.php.debug.connection.ConnectionStatus;
import com.jetbrains.php.debug.connection.PhpDebugConnection;
import com.jetbrains.php.debug.stepFilters.PhpStepFiltersConfiguration;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpExpressionCodeFragmentImpl;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * S is the concrete connection type; the process receives that connection's status changes and, as
 * a Disposable, takes the strategies registered with it down when it is disposed.
 */
public class PhpDebugProcess<S extends PhpDebugConnection> extends XDebugProcess implements ConnectionListener<S>, Disposable {
  /**
   * Used only by log, and only at debug level.
   */
  private static final Logger LOG = Logger.getInstance("#com.jetbrains.php.debug.common.PhpDebugProcess");

  /**
   * Every protocol command (breakpoints, stepping, stop, resume) goes through the driver, always
   * together with the current connection.
   */
  @NotNull
  protected final PhpDebugDriver<S> myDriver;

  /**
   * Not final: setStrategy replaces it, and each strategy assigned here is registered as a child
   * disposable of this process.
   */
  @NotNull
  private PhpDebugStrategy myStrategy;

  @NotNull
  private final PhpLineBreakpointHandler<PhpDebugProcess> myBreakpointHandler;

  /**
   * Matches suspends that report an exception name, and registers exception breakpoints after
   * initialization.
   */
  private final PhpExceptionBreakpointHandler<PhpDebugProcess> myExceptionBreakpointHandler;

  private final PhpSmartStepIntoHandler mySmartStepIntoHandler;
  /**
   * Non-null only while a smart step into is in progress; startSmartStepInto sets it and
   * stopSmartStepInto clears it.
   */
  private PhpSmartStepIntoState mySmartStepIntoState;

  /**
   * Guards myConnected, myStopped and myConnection, which connection status callbacks and UI
   * actions may touch from different threads.
   */
  private final Object myLock = new Object();
  private boolean myConnected = false;
  private boolean myStopped = false;
  /**
   * Starts as RESUME so the first suspend is checked against line breakpoints. onReady matches
   * line breakpoints only after RESUME, so a step that lands on a breakpoint line is reported as a
   * plain position, without that breakpoint's condition or log expression.
   */
  private PhpStepCommand myLastStepCommand = PhpStepCommand.RESUME;
  // breakpoint set by runToPosition, removed on the next suspend
  private String myTemporaryBreakpointId = null;
  /**
   * When set, createConsole returns it instead of building the interactive PHP console.
   */
  @Nullable
  private final ConsoleView myConsole;
  /**
   * Not used by this class except to be handed out by getExternalConnection.
   */
  @Nullable
  private final ConsoleView myAdditionalConsole;
  /**
   * Null before connect and again after a DISCONNECTED status, so every command path below checks
   * it first.
   */
  @Nullable
  private S myConnection;
  /**
   * Null until sessionInitialized runs.
   */
  private RunContentDescriptor myRunContentDescriptor;

  public PhpDebugProcess(@NotNull XDebugSession session,
                         @NotNull PhpDebugDriver<S> driver,
                         @NotNull PhpDebugStrategy strategy,
                         @Nullable ConsoleView console,
                         @Nullable ConsoleView additionalConsole) {
    super(session);
    myDriver = driver;
    myStrategy = strategy;
    // Registering the strategy as a child means it is disposed together with this process, which
    // the session listener below triggers on stop.
    Disposer.register(this, myStrategy);
    myConsole = console;
    myAdditionalConsole = additionalConsole;
    myBreakpointHandler = new PhpLineBreakpointHandler<>(this);
    myExceptionBreakpointHandler = new PhpExceptionBreakpointHandler<>(this);
    mySmartStepIntoHandler = new PhpSmartStepIntoHandler(this);

    // Pause is disabled, so the session offers no pause action for this process.
    session.setPauseActionSupported(false);
    // The stopped flag is set before disposal, so any later connect call returns false.
    session.addSessionListener(new XDebugSessionListener() {
      public void sessionStopped() {
        doStop();
        Disposer.dispose(PhpDebugProcess.this);
      }
    });
    // When path mappings change, registerAllUnregisterBreakpoints runs on the line breakpoint
    // handler so breakpoint registration follows the new mappings.
    strategy.registerPathMappingsChangedCallback(new PathMappingsChangedCallback() {
      @Override
      public void pathMappingsChanged() {
        myBreakpointHandler.registerAllUnregisterBreakpoints();
      }
    });
  }

  /**
   * The previous strategy stays registered with Disposer and is released only with this process.
   * The new one gets its own path-mapping callback, just as the constructor's strategy did.
   */
  public void setStrategy(@NotNull PhpDebugStrategy strategy) {
    myStrategy = strategy;
    Disposer.register(this, strategy);
    strategy.registerPathMappingsChangedCallback(new PathMappingsChangedCallback() {
      @Override
      public void pathMappingsChanged() {
        myBreakpointHandler.registerAllUnregisterBreakpoints();
      }
    });
  }

  @NotNull
  public final XDebuggerEditorsProvider getEditorsProvider() {
    // A new provider is created on every call.
    return new PhpDebuggerEditorsProvider();
  }

  @NotNull
  public final XBreakpointHandler<?>[] getBreakpointHandlers() {
    // Line breakpoints come first, exception breakpoints second.
    return new XBreakpointHandler[]{getLineBreakpointHandler(), getExceptionBreakpointHandler()};
  }

  public void sessionInitialized() {
    // Cached here so getRunContentDescriptor can answer without going back to the session.
    myRunContentDescriptor = getSession().getRunContentDescriptor();
  }

  @Nullable
  public RunContentDescriptor getRunContentDescriptor() {
    return myRunContentDescriptor;
  }

  @Nullable
  public final S getConnection() {
    // The result can become null at any moment after a disconnect, so callers take one snapshot
    // and null-check it.
    synchronized (myLock) {
      return myConnection;
    }
  }

  /**
   * Once set, the flag is never cleared in this class, so connect refuses every later connection.
   */
  private void doStop() {
    synchronized (myLock) {
      myStopped = true;
    }
  }

  public boolean isStopped() {
    synchronized (myLock) {
      return myStopped;
    }
  }

  public boolean isConnected() {
    synchronized (myLock) {
      return myConnected;
    }
  }

  public final void printErrorOutput(@NotNull String error) {
    print(error, ConsoleViewContentType.ERROR_OUTPUT);
  }

  public final void printIdeOutput(@NotNull String message) {
    print(message, ConsoleViewContentType.SYSTEM_OUTPUT);
  }

  public final void printScriptOutput(@NotNull String message) {
    print(message, ConsoleViewContentType.NORMAL_OUTPUT);
  }

  /**
   * Output is dropped without error when the session has no console view.
   */
  public final void print(@NotNull String message, @NotNull ConsoleViewContentType type) {
    final ConsoleView consoleView = getSession().getConsoleView();
    if (consoleView != null) {
      consoleView.print(message, type);
    }
  }

  /**
   * Events from any connection other than the current one are ignored. Because myConnection is
   * nulled on disconnect, late events from an old connection are dropped.
   */
  public final void statusChanged(@NotNull S connection, @NotNull ConnectionStatus status) {
    synchronized (myLock) {
      if (connection != myConnection) return;
    }
    switch (status) {
      case CONNECTED:
        onConnect();
        break;
      // The check-and-clear runs under the lock, so only the first DISCONNECTED for a connection
      // removes the listener and runs onDisconnect. refresh still runs on every accepted
      // DISCONNECTED.
      case DISCONNECTED: {
        boolean disconnect = false;
        synchronized (myLock) {
          if (myConnected) {
            myConnected = false;
            myConnection = null;
            disconnect = true;
            connection.removeListener(this);
          }
        }
        if (disconnect) {
          onDisconnect();
        }
        refresh();
        break;
      }
    }
    // Views are rebuilt for every accepted status, including statuses the switch does not handle.
    getSession().rebuildViews();
  }

  /**
   * Returns false if the process was stopped or already holds a connection, so at most one
   * connection is active at a time.
   */
  public final boolean connect(@NotNull S connection) {
    synchronized (myLock) {
      if (isStopped() || myConnected) {
        return false;
      }
      myConnected = true;
      myConnection = connection;
      // The listener is attached and myConnection set before updateStatus is called, so any status
      // the connection then reports passes the identity check in statusChanged.
      connection.addListener(this);
      connection.updateStatus();
      return true;
    }
  }

  @Nullable
  public final PhpPathMapper getPathMapper() {
    return myStrategy.getPathMapper();
  }

  @NotNull
  public PhpDebugStrategy getStrategy() {
    return myStrategy;
  }

  /**
   * Handlers are registered before initialization begins, so the driver's handlers and the
   * error-output hook are in place by the time the connection is initialized.
   */
  protected void onConnect() {
    registerHandlers();
    S connection = getConnection();
    assert connection != null;
    initialize(connection);
  }

  /**
   * On success, line and then exception breakpoints are registered before the driver starts
   * execution, so early breakpoints can be hit. isJitMode is not used here. On failure, a warning
   * is shown and the session is stopped.
   */
  protected void initialize(S connection) {
    connection.initializeConnection(new InitializeCallback() {
      @Override
      public void initialized(boolean isJitMode) {
        getLineBreakpointHandler().registerAllUnregisterBreakpoints();
        getExceptionBreakpointHandler().registerAllUnregisterBreakpoints();
        start();
      }

      @Override
      public void errorOccurred(@NotNull String errorTitle, @NotNull String errorMessage) {
        PhpDebugUtil.showWarningNotification(getSession().getProject(), errorTitle, errorMessage);
        getSession().stop();
      }
    }, myStrategy.isPrintErrorOutput());
  }

  /**
   * If the strategy keeps the session open, myConnected is already false, so a new connection can
   * be accepted through connect.
   */
  private void onDisconnect() {
    if (myStrategy.isStopSessionOnDisconnect()) {
      doStop();
      getSession().stop();
    }
  }

  /**
   * Overridable hook; the driver decides how execution begins once breakpoints are registered.
   */
  protected void start() {
    myDriver.start(this);
  }

  protected final void registerHandlers() {
    myDriver.registerHandlers(this);
    final S connection = getConnection();
    assert connection != null;

    // Uses the same strategy flag that initialize passes to initializeConnection, so error output
    // is printed only when the strategy enables it.
    if (myStrategy.isPrintErrorOutput()) {
      myDriver.registerErrorOutputHandler(connection, new ErrorOutputHandler() {
        @Override
        public void onErrorOutput(@NotNull String errorText) {
          printErrorOutput(errorText);
        }
      });
    }
  }

  /**
   * The temporary breakpoint id belonged to the closed connection, so it is dropped rather than
   * unregistered.
   */
  private void refresh() {
    myTemporaryBreakpointId = null;
    getLineBreakpointHandler().refresh();
    getExceptionBreakpointHandler().refresh();
  }

  /**
   * Nothing to release directly; strategies are disposed through their Disposer registration.
   */
  public void dispose() {
  }

  /**
   * Each message is prefixed with this object's hash code, for example "12345# text", to tell
   * concurrent processes apart in the log.
   */
  public final void log(String text) {
    StringBuilder builder = new StringBuilder();
    builder.append(hashCode());
    builder.append("# ");
    builder.append(text);
    if (LOG.isDebugEnabled()) {
      LOG.debug(builder.toString());
    }
  }

  /**
   * The encoding comes from the project's debug output setting. Without a connection, the
   * callback's errorOccurred is called at once with "disconnected".
   */
  public final void registerBreakpoint(@NotNull String remoteFilePath,
                                       int line,
                                       @Nullable String condition,
                                       @NotNull final RegisterBreakpointCallback callback) {
    String encoding = PhpDebugUtil.getDebugOutputEncoding(getSession().getProject());
    final S connection = getConnection();
    if (connection == null) {
      callback.errorOccurred("disconnected");
      return;
    }
    myDriver.registerBreakpoint(connection, remoteFilePath, line, condition, encoding, callback);
  }

  public final void registerExceptionBreakpoint(@NotNull String exception,
                                                @NotNull final RegisterBreakpointCallback callback) {
    // When the driver lacks exception breakpoint support, only a warning notification appears and
    // the callback is never invoked.
    if (!myDriver.isExceptionalBreakpointSupported()) {
      PhpDebugUtil.NOTIFICATION_GROUP
        .createNotification(PhpBundle.message("debug.php.exception.breakpoint.not.supported"), MessageType.WARNING)
        .notify(getSession().getProject());
      return;
    }

    final S connection = getConnection();
    if (connection == null) {
      callback.errorOccurred("disconnected");
      return;
    }
    myDriver.registerExceptionBreakpoint(connection, exception, callback);
  }

  public final void unregisterBreakpoint(@NotNull String breakpointId, @NotNull final UnregisterBreakpointCallback callback) {
    final S connection = getConnection();
    if (connection == null) {
      callback.errorOccurred("disconnected");
      return;
    }
    myDriver.unregisterBreakpoint(connection, breakpointId, callback);
  }

  /**
   * With a pending run-to-position breakpoint, the method first unregisters it and then calls
   * itself again whatever the result. The second call takes the else branch with the id cleared. A
   * suspend with no top frame resumes execution at once.
   */
  public void onReady(@NotNull final PhpSuspendContext suspendContext, @Nullable final String exception) {
    if (myTemporaryBreakpointId != null) {
      unregisterBreakpoint(myTemporaryBreakpointId, new UnregisterBreakpointCallback() {
        @Override
        public void unregistered() {
          myTemporaryBreakpointId = null;
          onReady(suspendContext, exception);
        }

        @Override
        public void errorOccurred(@Nullable String errorMessage) {
          myTemporaryBreakpointId = null;
          onReady(suspendContext, exception);
        }
      });
    }
    else {
      final PhpStackFrame topFrame = suspendContext.getTopFrame();
      if (topFrame != null) {
        // The exception check comes first. If no exception breakpoint matches the name, the stop
        // falls through to the line breakpoint check.
        if (StringUtil.isNotEmpty(exception)) {
          XBreakpoint<PhpExceptionBreakpointProperties> breakpoint = getExceptionBreakpointHandler().findBreakpoint(exception);
          if (breakpoint != null) {
            handleBreakpoint(suspendContext, breakpoint);
            return;
          }
        }

        final XSourcePosition position = topFrame.getSourcePosition();
        if (myLastStepCommand == PhpStepCommand.RESUME && position != null) {
          final XLineBreakpoint<XBreakpointProperties> breakpoint = getLineBreakpointHandler().findBreakpoint(position);
          if (breakpoint != null) {
            handleBreakpoint(suspendContext, breakpoint);
            return;
          }
        }
        getSession().positionReached(suspendContext);
      }
      else {
        getSession().resume();
      }
    }
  }

  /**
   * If the driver handles conditions for this breakpoint, the stop is reported without evaluating
   * the condition here. Otherwise the condition is evaluated: true stops, false resumes, and an
   * evaluation error stops. For example, "$i > 5" with $i = 3 resumes the script.
   */
  private void handleBreakpoint(final PhpSuspendContext suspendContext, XBreakpoint<? extends XBreakpointProperties> breakpoint) {
    final String condition;
    XExpression conditionExpression = breakpoint.getConditionExpression();
    if (conditionExpression == null) {
      condition = null;
    }
    else {
      condition = conditionExpression.getExpression();
    }
    if (condition == null || isConditionalBreakpointSupported(breakpoint)) {
      onBreakpointReached(breakpoint, suspendContext);
      return;
    }

    evalBoolean(condition, new BooleanEvaluateCallback() {
      @Override
      public void evaluated(boolean result) {
        if (result) {
          onBreakpointReached(breakpoint, suspendContext);
        }
        else {
          getSession().resume();
        }
      }

      @Override
      public void errorOccurred() {
        onBreakpointReached(breakpoint, suspendContext);
      }
    });
  }

  /**
   * A log expression is evaluated as a string before reporting. If evaluation fails, a localized
   * error message naming the expression is logged in place of the result.
   */
  private void onBreakpointReached(@NotNull final XBreakpoint<? extends XBreakpointProperties> breakpoint,
                                   @NotNull final PhpSuspendContext suspendContext) {
    final XExpression expression = breakpoint.getLogExpressionObject();
    final String logExpression = expression == null ? null : expression.getExpression();

    if (logExpression != null) {
      evalString(logExpression, new StringEvaluateCallback() {
        @Override
        public void evaluated(@NotNull String result) {
          onBreakpointReached(breakpoint, result, suspendContext);
        }

        @Override
        public void errorOccurred() {
          onBreakpointReached(breakpoint,
                              PhpBundle.message("debug.error.cannot.evaluate.expression0", logExpression),
                              suspendContext);
        }
      });
    }
    else {
      onBreakpointReached(breakpoint, null, suspendContext);
    }
  }

  private void onBreakpointReached(@NotNull final XBreakpoint<? extends XBreakpointProperties> breakpoint,
                                   @Nullable String evaluatedLogExpression,
                                   @NotNull final PhpSuspendContext suspendContext) {
    // The session returns false when it decides not to suspend at this breakpoint, and in that
    // case execution resumes.
    if (!getSession().breakpointReached(breakpoint, evaluatedLogExpression, suspendContext)) {
      getSession().resume();
    }
  }

  /**
   * Delegated to the driver per breakpoint, so support can differ between breakpoint kinds.
   */
  protected final boolean isConditionalBreakpointSupported(XBreakpoint<? extends XBreakpointProperties> breakpoint) {
    return myDriver.isConditionalBreakpointSupported(breakpoint);
  }

  @NotNull
  public final PhpLineBreakpointHandler getLineBreakpointHandler() {
    return myBreakpointHandler;
  }

  @NotNull
  public PhpExceptionBreakpointHandler<PhpDebugProcess> getExceptionBreakpointHandler() {
    return myExceptionBreakpointHandler;
  }

  /**
   * These callbacks pass UI nodes and a reloader straight to the strategy, which decides how to
   * report unresolved files and whether to retry.
   */
  public final void onCannotFindPathMapper(@NotNull XCompositeNode node, @NotNull Runnable reloader) {
    myStrategy.onCannotFindPathMapper(node, reloader);
  }

  public final void onCannotFindLocalPath(@NotNull XCompositeNode node, @NotNull String remoteFilePath, @NotNull Runnable reloader) {
    myStrategy.onCannotFindLocalPath(node, remoteFilePath, reloader);
  }

  public final void onCannotFindLocalFile(@NotNull XCompositeNode node,
                                          @NotNull String remoteFilePath,
                                          @NotNull String localPath,
                                          @NotNull Runnable reloader) {
    myStrategy.onCannotFindLocalFile(node, remoteFilePath, localPath, reloader);
  }

  public void onScriptOutsideProject(@NotNull XCompositeNode node,
                                     @NotNull String remoteFilePath,
                                     @NotNull VirtualFile localFile,
                                     @NotNull Runnable reloader) {
    myStrategy.onScriptOutsideProject(node, remoteFilePath, localFile, reloader);
  }

  /**
   * Without a connection, errorOccurred is called synchronously. In handleBreakpoint that means
   * the breakpoint is reported as hit.
   */
  public final void evalBoolean(@NotNull String booleanExpression,
                                @NotNull BooleanEvaluateCallback callback) {
    String encoding = PhpDebugUtil.getDebugOutputEncoding(getSession().getProject());
    final S connection = getConnection();
    if (connection == null) {
      callback.errorOccurred();
      return;
    }
    connection.evalBoolean(booleanExpression, encoding, callback);
  }

  public final void evalString(@NotNull String expression,
                               @NotNull StringEvaluateCallback callback) {
    String encoding = PhpDebugUtil.getDebugOutputEncoding(getSession().getProject());
    final S connection = getConnection();
    if (connection == null) {
      callback.errorOccurred();
      return;
    }
    connection.evalString(expression, encoding, callback);
  }

  @Nullable
  public XSmartStepIntoHandler<?> getSmartStepIntoHandler() {
    return mySmartStepIntoHandler;
  }

  @Nullable
  public PhpSmartStepIntoState getSmartStepIntoState() {
    return mySmartStepIntoState;
  }

  /**
   * True between startSmartStepInto and stopSmartStepInto.
   */
  public boolean isProcessingSmartStepInto() {
    return mySmartStepIntoState != null;
  }

  /**
   * The command is recorded as RESUME so the next suspend is also checked against real line
   * breakpoints. If there is no path mapper, no remote path or no connection, or if registration
   * fails, the session just resumes without a temporary breakpoint.
   */
  public final void runToPosition(@NotNull XSourcePosition position, @Nullable XSuspendContext context) {
    myLastStepCommand = PhpStepCommand.RESUME;
    final PhpPathMapper pathMapper = getPathMapper();
    if (pathMapper == null) {
      getSession().resume();
      return;
    }

    final VirtualFile file = position.getFile();
    final String remoteFilePath = pathMapper.getRemoteFilePath(file);
    if (remoteFilePath == null) {
      getSession().resume();
      return;
    }

    final S connection = getConnection();
    if (connection == null) {
      getSession().resume();
      return;
    }
    // The temporary breakpoint has no condition and an empty encoding. Its id is stored only after
    // registration succeeds, and onReady removes it on the next suspend.
    myDriver.registerBreakpoint(connection, remoteFilePath, position.getLine(), null, "", new RegisterBreakpointCallback() {
      @Override
      public void registered(@NotNull String breakpointId) {
        myTemporaryBreakpointId = breakpointId;
        getSession().resume();
      }

      @Override
      public void errorOccurred(@Nullable String errorMessage) {
        getSession().resume();
      }
    });
  }

  /**
   * Both line bounds are shifted up by one before being stored; for example, 9 and 11 become 10
   * and 12. The command is recorded as STEP_INTO before the driver is asked to start.
   */
  public final void startSmartStepInto(int lineRangeStart,
                                       int lineRangeEnd, @Nullable Set<String> classReference, @NotNull String... variant) {
    myLastStepCommand = PhpStepCommand.STEP_INTO;
    mySmartStepIntoState = new PhpSmartStepIntoState(classReference, variant, lineRangeStart + 1, lineRangeEnd + 1);
    myDriver.startSmartStepInto(this);
  }

  /**
   * The state is cleared whether or not the target function ran. The warning appears only when it
   * did not.
   */
  public void stopSmartStepInto(boolean methodWasExecuted) {
    if (!methodWasExecuted) {
      PhpDebugUtil.NOTIFICATION_GROUP
        .createNotification(PhpBundle.message("debug.process.smart.step.into.function.was.not.executed"),
                            MessageType.WARNING)
        .notify(getSession().getProject());
    }
    mySmartStepIntoState = null;
  }

  /**
   * Without a connection nothing is sent and the recorded step command stays as it was.
   */
  public final void startStepOver(@Nullable XSuspendContext context) {
    final S connection = getConnection();
    if (connection == null) {
      return;
    }
    myLastStepCommand = PhpStepCommand.STEP_OVER;
    myDriver.startStepOver(connection);
  }

  /**
   * Always sends a plain step into, bypassing the step-filter configuration that startStepInto
   * consults.
   */
  public void startForceStepInto(@Nullable XSuspendContext context) {
    final S connection = getConnection();
    if (connection == null) {
      return;
    }
    myLastStepCommand = PhpStepCommand.STEP_INTO;
    myDriver.startStepInto(connection);
  }

  /**
   * When step filters are configured with something to skip, the driver gets this process and the
   * filter state for a filtered step. Otherwise a plain step into is sent.
   */
  public final void startStepInto(@Nullable XSuspendContext context) {
    final S connection = getConnection();
    if (connection == null) {
      return;
    }
    myLastStepCommand = PhpStepCommand.STEP_INTO;
    XDebugSession xDebugSession = getSession();
    if (xDebugSession != null) {
      PhpStepFiltersConfiguration.State state = PhpStepFiltersConfiguration.getInstance(xDebugSession.getProject()).getState();
      if (state != null && !state.isNothingToSkip()) {
        myDriver.startFilteredStepInto(this, connection, state);
      }
      else {
        myDriver.startStepInto(connection);
      }
    }
  }

  public final void startStepOut(@Nullable XSuspendContext context) {
    final S connection = getConnection();
    if (connection == null) {
      return;
    }
    myLastStepCommand = PhpStepCommand.STEP_OUT;
    myDriver.startStepOut(connection);
  }

  /**
   * Sends stop over the connection only. The stopped flag is set elsewhere, by the session
   * listener or by onDisconnect.
   */
  public final void stop() {
    final S connection = getConnection();
    if (connection == null) {
      return;
    }
    myDriver.stop(connection);
  }

  public final void resume(@Nullable XSuspendContext context) {
    final S connection = getConnection();
    if (connection == null) {
      return;
    }
    // Recording RESUME makes the next suspend eligible for line breakpoint matching in onReady.
    myLastStepCommand = PhpStepCommand.RESUME;
    myDriver.resume(connection);
  }

  public final void registerAdditionalActions(@NotNull DefaultActionGroup leftToolbar,
                                              @NotNull DefaultActionGroup topToolbar,
                                              @NotNull DefaultActionGroup settings) {
    // Only the left and top toolbars reach the driver.
    myDriver.registerAdditionalActions(leftToolbar, topToolbar, this);
  }

  public final XValueMarkerProvider<?, ?> createValueMarkerProvider() {
    return myDriver.createValueMarkerProvider();
  }

  @NotNull
  public final String getSessionIdName() {
    return myDriver.getSessionIdName();
  }

  @NotNull
  public List<? extends AnAction> getAdditionalBreakpointPopupMenuActions(@NotNull XLineBreakpoint<XBreakpointProperties> breakpoint) {
    return myStrategy.getAdditionalBreakpointPopupMenuActions(breakpoint);
  }

  /**
   * Returns the additional console given to the constructor, which may be null.
   */
  @Nullable
  public ConsoleView getExternalConnection() {
    return myAdditionalConsole;
  }

  @Override
  @NotNull
  public ExecutionConsole createConsole() {
    // A console passed to the constructor wins. Otherwise an interactive PHP console is built
    // unless the project is disposed, and the default console is the last fallback.
    if (myConsole != null) {
      return myConsole;
    }
    final XDebugSession session = getSession();
    ExecutionConsole consoleView = null;
    if (!session.getProject().isDisposed()) {
      consoleView = createInteractiveConsole(session);
    }
    return consoleView != null ? consoleView : super.createConsole();
  }

  @NotNull
  private static LanguageConsoleView createInteractiveConsole(@NotNull XDebugSession session) {
    XDebugProcess process = session.getDebugProcess();
    PhpDebuggerConsoleExecuteActionHandler executeActionHandler = new PhpDebuggerConsoleExecuteActionHandler(process);
    ProcessHandler handler = process.getProcessHandler();

    LanguageConsoleView consoleView = new LanguageConsoleBuilder()
      .processHandler(handler)
      .initActions(executeActionHandler, "php-debugger-repl")
      .oneLineInput(false)
      .psiFileFactory((file, project1) -> {
        // If the project was disposed, the default project stands in so that creating the fragment
        // still has a project.
        Project project = project1.isDisposed() ? ProjectManager.getInstance().getDefaultProject() : project1;
        PsiElement context = PhpDebuggerEditorsProvider.getContextElement(project, session.getCurrentPosition());
        return new PhpExpressionCodeFragmentImpl(project, file, PhpElementTypes.CODE_FRAGMENT, context, true);
      })
      .processInputStateKey("php.debugger.console.stdin")
      .build(session.getProject(), PhpLanguage.INSTANCE);
    // Marks the console's file so that PhpDebuggerEditorsProvider code checking this key can
    // recognize it as the interactive console.
    consoleView.getVirtualFile().putUserData(PhpDebuggerEditorsProvider.PHP_INTERACTIVE_CONSOLE, true);
    // When the process ends, the console becomes read-only on the event thread, unless its project
    // is already disposed.
    handler.addProcessListener(new ProcessAdapter() {
      @Override
      public void processTerminated(@NotNull ProcessEvent event) {
        AppUIUtil.invokeOnEdt(() -> {
          if (consoleView.getProject().isDisposed()) return;
          consoleView.setEditable(false);
        });
      }
    });
    // Ties the console's lifetime to the project.
    Disposer.register(consoleView.getProject(), consoleView);
    return consoleView;
  }

  /**
   * Only RESUME versus the others affects behaviour in this class, through onReady's line
   * breakpoint check.
   */
  private enum PhpStepCommand {
    STEP_INTO,
    STEP_OVER,
    STEP_OUT,
    RESUME
  }

  /**
   * Called by a strategy when its path mappings change.
   */
  public interface PathMappingsChangedCallback {
    void pathMappingsChanged();
  }

  /**
   * Exactly one of the two methods is expected per request. onReady reacts to both in the same
   * way.
   */
  public interface UnregisterBreakpointCallback {
    void unregistered();

    void errorOccurred(@Nullable String errorMessage);
  }

  /**
   * The id passed to registered is the one later given to unregisterBreakpoint, as runToPosition
   * does.
   */
  public interface RegisterBreakpointCallback {
    void registered(@NotNull String breakpointId);

    void errorOccurred(@Nullable String errorMessage);
  }

  /**
   * errorOccurred carries no message. Callers substitute their own text.
   */
  public interface StringEvaluateCallback {
    void evaluated(@NotNull String result);

    void errorOccurred();
  }

  /**
   * In handleBreakpoint, errorOccurred means the breakpoint still suspends.
   */
  public interface BooleanEvaluateCallback {
    void evaluated(boolean result);

    void errorOccurred();
  }

  /**
   * Passed to initializeConnection. initialized starts breakpoint registration, and errorOccurred
   * ends the session.
   */
  public interface InitializeCallback {
    void initialized(boolean isJitMode);

    void errorOccurred(@NotNull String errorTitle, @NotNull String errorMessage);
  }

  /**
   * Registered with the driver only when the strategy enables error output.
   */
  public interface ErrorOutputHandler {
    void onErrorOutput(@NotNull String errorText);
  }
}
