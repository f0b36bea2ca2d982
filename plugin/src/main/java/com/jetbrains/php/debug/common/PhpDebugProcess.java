/*
 * Runs one PHP debug session on top of the IDE's generic debugger. It accepts a single engine
 * connection, registers every breakpoint kind once that connection is initialized, and passes
 * step, resume, stop, evaluation and breakpoint commands to a driver; the strategy supplies path
 * mapping and session policy. When the engine suspends, onReady works out which breakpoint
 * explains the stop (exception, line, resolved line or method), applies any condition and log
 * expression, and then reports a hit, resumes, auto-steps or reports a plain position. One lock
 * guards the connected flag, the stopped flag and the current connection, and connect must succeed
 * before statusChanged accepts events from a connection. The class also builds the interactive PHP
 * console and an optional separate stdout console.
 */
package com.jetbrains.php.debug.common;

import com.intellij.execution.console.DuplexConsoleView;
import com.intellij.execution.console.LanguageConsoleBuilder;
import com.intellij.execution.console.LanguageConsoleView;
import com.intellij.execution.impl.ConsoleViewImpl;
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
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.IdeFocusManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.testFramework.LightVirtualFile;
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
import com.intellij.xdebugger.impl.breakpoints.XLineBreakpointImpl;
import com.intellij.xdebugger.stepping.XSmartStepIntoHandler;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.completion.PhpCompletionContributor;
import com.jetbrains.php.debug.PhpApplicationDebugConfiguration;
import com.jetbrains.php.debug.PhpDebugSessionLogger;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.PhpDebuggerEditorsProvider;
import com.jetbrains.php.debug.common.smartStepInto.PhpSmartStepIntoHandler;
import com.jetbrains.php.debug.common.smartStepInto.PhpSmartStepIntoState;
import com.jetbrains.php.debug.connection.ConnectionListener;
import com.jetbrains.php.debug.connection.ConnectionStatus;
import com.jetbrains.php.debug.connection.PhpDebugConnection;
import com.jetbrains.php.debug.stepFilters.PhpStepFiltersConfiguration;
import com.jetbrains.php.debug.xdebug.connection.XdebugConnection;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpExpressionCodeFragmentImpl;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.run.PhpExecutionUtil;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * S is the concrete connection type. As a ConnectionListener the process receives status events
 * from the connection it registered on in connect. As a Disposable it is the parent of the
 * strategy and the consoles; the session-stopped listener disposes it on the EDT.
 */
public class PhpDebugProcess<S extends PhpDebugConnection> extends XDebugProcess implements ConnectionListener<S>, Disposable {

  @NotNull private static final Logger LOG = Logger.getInstance(PhpDebugProcess.class);

  /**
   * Guards only myConnected, myStopped and myConnection. Other mutable fields, such as
   * myTemporaryBreakpointId and myLastStepCommand, are read and written without it.
   */
  @NotNull private final Object myLock = new Object();
  /**
   * True from a successful connect until the first DISCONNECTED event for that connection. While
   * it is true, connect refuses a second connection.
   */
  private boolean myConnected = false;
  /**
   * Set by doStop and never reset here. Once set, connect refuses every later connection.
   */
  private boolean myStopped = false;
  /**
   * Id of the breakpoint that runToPosition registers. onReady unregisters it before it handles
   * the stop, and refresh drops it on disconnect.
   */
  private String myTemporaryBreakpointId = null;
  private RunContentDescriptor myRunContentDescriptor;
  private final PhpSmartStepIntoHandler mySmartStepIntoHandler;
  /**
   * Non-null only between startSmartStepInto and stopSmartStepInto. isProcessingSmartStepInto
   * tests exactly this.
   */
  private PhpSmartStepIntoState mySmartStepIntoState;
  /**
   * Read by onReady: line and resolved-line breakpoints are matched only after RESUME, and method
   * breakpoints matched by name only after AUTO_STEP_OVER. The initial RESUME means the first
   * suspend is checked against line breakpoints.
   */
  private PhpStepCommand myLastStepCommand = PhpStepCommand.RESUME;
  /**
   * Null before connect and after a handled disconnect. getConnection reads it under the lock, and
   * callers that find null treat the process as disconnected.
   */
  @Nullable private S myConnection;

  @NotNull protected final PhpDebugDriver<S> myDriver;
  /**
   * Not final, because setStrategy can replace it. Path mapping and all on-disconnect and
   * missing-file decisions go through whichever strategy is current.
   */
  @NotNull private PhpDebugStrategy myStrategy;

  @NotNull private final PhpLineBreakpointHandler<PhpDebugProcess> myBreakpointHandler;
  private final PhpExceptionBreakpointHandler<PhpDebugProcess> myExceptionBreakpointHandler;
  private final PhpMethodBreakpointValidator myMethodBreakpointValidator;
  /**
   * The method and line-method handlers share one validator and differ only in the breakpoint type
   * class they are built for.
   */
  private final PhpMethodBreakpointRegistrationHandler<PhpDebugProcess, XBreakpoint<PhpMethodBreakpointProperties>> myMethodBreakpointHandler;
  private final PhpMethodBreakpointRegistrationHandler<PhpDebugProcess, XLineBreakpoint<PhpMethodBreakpointProperties>>
    myLineMethodBreakpointHandler;

  @Nullable private final ConsoleView myConsole;
  /**
   * Either supplied by the caller or created in sessionInitialized when myWithExternalStdout is
   * set. Being non-null is what makes isExternalStdoutEnabled true.
   */
  @Nullable protected ConsoleView myExternalStdoutConsole;
  /**
   * When true, sessionInitialized creates the stdout console itself and adds its tab to the run
   * content.
   */
  protected boolean myWithExternalStdout;

  public PhpDebugProcess(@NotNull XDebugSession session, @NotNull PhpDebugDriver<S> driver, @NotNull PhpDebugStrategy strategy,
                         @Nullable ConsoleView console) {
    this(session, driver, strategy, console, false);
  }

  /** With a stdout console made by the caller, which also adds its tab. */
  public PhpDebugProcess(@NotNull XDebugSession session, @NotNull PhpDebugDriver<S> driver, @NotNull PhpDebugStrategy strategy,
                         @Nullable ConsoleView console, @Nullable ConsoleView externalStdoutConsole) {
    // This delegates with withExternalStdout false, so sessionInitialized will not build a second
    // console. The field is assigned afterwards because the main constructor sets it to null.
    this(session, driver, strategy, console, false);
    myExternalStdoutConsole = externalStdoutConsole;
  }

  public PhpDebugProcess(@NotNull final XDebugSession session,
                         @NotNull final PhpDebugDriver<S> driver,
                         @NotNull final PhpDebugStrategy strategy,
                         @Nullable ConsoleView console,
                         boolean withExternalStdout) {
    super(session);
    myDriver = driver;
    myStrategy = strategy;
    // Registering the strategy under this process ties its lifetime to the process's disposal.
    Disposer.register(this, myStrategy);
    myConsole = console;
    myExternalStdoutConsole = null;
    myWithExternalStdout = withExternalStdout;
    myBreakpointHandler = new PhpLineBreakpointHandler<>(this);
    myExceptionBreakpointHandler = new PhpExceptionBreakpointHandler<>(this);
    myMethodBreakpointValidator = new PhpMethodBreakpointValidator();
    myMethodBreakpointHandler =
      new PhpMethodBreakpointRegistrationHandler<>(this, myMethodBreakpointValidator, PhpMethodBreakpointType.class);
    myLineMethodBreakpointHandler =
      new PhpMethodBreakpointRegistrationHandler<>(this, myMethodBreakpointValidator, PhpLineMethodBreakpointType.class);
    mySmartStepIntoHandler = new PhpSmartStepIntoHandler(this);

    // The pause action is disabled for this session.
    session.setPauseActionSupported(false);

    // When the session stops, the listener first removes itself so it fires only once. It then
    // marks the process stopped, so connect rejects any late connection, and finally disposes the
    // process on the EDT.
    session.addSessionListener(new XDebugSessionListener() {
      @Override
      public void sessionStopped() {
        session.removeSessionListener(this);
        doStop();
        AppUIUtil.invokeOnEdt(() -> Disposer.dispose(PhpDebugProcess.this));
      }
    });

    // Remote paths for line breakpoints come from the path mapper. When the mappings change, line
    // breakpoints not yet registered are tried again; the other breakpoint kinds are not.
    strategy.registerPathMappingsChangedCallback(new PathMappingsChangedCallback() {
      @Override
      public void pathMappingsChanged() {
        myBreakpointHandler.registerAllUnregisterBreakpoints();
      }
    });
  }

  /**
   * The new strategy gets the same disposal registration and path-mapping callback as the one
   * passed to the constructor. The previous strategy stays registered under this process.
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

  @Override
  @NotNull
  public final XDebuggerEditorsProvider getEditorsProvider() {
    // Each call returns a new provider instance.
    return new PhpDebuggerEditorsProvider();
  }

  @Override
  public final XBreakpointHandler<?> @NotNull [] getBreakpointHandlers() {
    // The array holds the four handlers in this order: line, exception, method, line-method.
    return new XBreakpointHandler<?>[] {getLineBreakpointHandler(),
                                        getExceptionBreakpointHandler(),
                                        getMethodBreakpointHandler(),
                                        getLineMethodBreakpointHandler()};
  }

  @Override
  public void sessionInitialized() {
    XDebugSession session = getSession();
    // The run content descriptor only exists once the session is initialized. That is why the
    // external stdout tab is added here and not in the constructor.
    myRunContentDescriptor = session.getRunContentDescriptor();
    if (myWithExternalStdout) {
      myExternalStdoutConsole = new ConsoleViewImpl(session.getProject(), true);
      PhpDebugUtil.addExternalStdoutTab(myRunContentDescriptor, myExternalStdoutConsole);
    }
  }

  @Nullable
  public RunContentDescriptor getRunContentDescriptor() {
    return myRunContentDescriptor;
  }

  @Nullable
  public final S getConnection() {
    synchronized (myLock) {
      return myConnection;
    }
  }

  private void doStop() {
    synchronized (myLock) {
      myStopped = true;
    }
  }

  public boolean isStopped() {
    synchronized (myLock) {
      return this.myStopped;
    }
  }

  public boolean isConnected() {
    synchronized (myLock) {
      return this.myConnected;
    }
  }

  /**
   * Error text goes to the session console with error styling. Like print, it is dropped when the
   * session has no console.
   */
  public final void printErrorOutput(@NotNull final String message) {
    print(message, ConsoleViewContentType.ERROR_OUTPUT);
  }

  public final void printScriptOutput(@NotNull final String message) {
    print(message, ConsoleViewContentType.NORMAL_OUTPUT);
  }

  /**
   * Output is silently discarded when getConsoleView returns null.
   */
  public final void print(@NotNull final String message, @NotNull final ConsoleViewContentType type) {
    final ConsoleView consoleView = getSession().getConsoleView();

    if (consoleView != null) {
      consoleView.print(message, type);
    }
  }

  @Override
  public final void statusChanged(@NotNull final S connection, @NotNull final ConnectionStatus status) {
    // Events from any connection other than the current one are ignored, including a connection
    // that was already disconnected and cleared.
    synchronized (myLock) {
      if (connection != myConnection) {
        return;
      }
    }

    switch (status) {
      case DISCONNECTED:
        // Only the first DISCONNECTED event clears the connection, removes the listener and runs
        // onDisconnect; a repeated event skips those steps. Session-end logging, refresh and the
        // view rebuild run on every DISCONNECTED event. onDisconnect is called after the lock is
        // released.
        boolean disconnect = false;
        synchronized (myLock) {
          if (myConnected) {
            myConnected = false;
            //noinspection AssignmentToNull
            myConnection = null;
            disconnect = true;
            connection.removeListener(this);
          }
        }
        if (disconnect) {
          onDisconnect();
        }
        PhpDebugSessionLogger.getInstance().logSessionEnded(connection);
        refresh();
        break;

      // Other status values match neither case and lead only to the view rebuild below.
      case CONNECTED:
        onConnect();
    }

    // Views are rebuilt after every status event accepted from the current connection.
    getSession().rebuildViews();
  }

  /**
   * Returns false if the process is stopped or already has a connection, so at most one connection
   * is active at a time. isStopped takes the same lock again, which Java allows. The listener is
   * added before updateStatus, so any status change reported there finds this process registered.
   */
  public final boolean connect(@NotNull final S connection) {
    synchronized (myLock) {
      if (isStopped() || myConnected) {
        return false;
      }

      myConnected = true;
      myConnection = connection;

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
   * The driver's handlers are registered before initialization starts. The connection is read back
   * through getConnection, which connect set before the CONNECTED status arrived.
   */
  protected void onConnect() {
    registerHandlers();
    S connection = getConnection();
    assert connection != null;
    initialize(connection);
  }

  /**
   * After the engine reports it is initialized, all four breakpoint kinds register their pending
   * breakpoints, and only then does start let the script run. The isJitMode value is not used
   * here. On failure, a warning notification is shown and the whole session is stopped.
   */
  protected void initialize(@NotNull S connection) {
    connection.initializeConnection(new InitializeCallback() {
      @Override
      public void initialized(boolean isJitMode) {
        getLineBreakpointHandler().registerAllUnregisterBreakpoints();
        getExceptionBreakpointHandler().registerAllUnregisterBreakpoints();
        getMethodBreakpointHandler().registerAllUnregisterBreakpoints();
        getLineMethodBreakpointHandler().registerAllUnregisterBreakpoints();
        start();
      }

      @Override
      public void errorOccurred(@NotNull @Nls final String errorTitle, @NotNull @Nls final String errorMessage) {
        PhpDebugUtil.showWarningNotification(getSession().getProject(), errorTitle, errorMessage);
        getSession().stop();
      }
    }, myStrategy.isPrintErrorOutput(), false);
  }

  /**
   * The session stops only if the strategy asks for it. Otherwise the session stays open, and
   * because myConnected is now false, a later connect can attach a new connection.
   */
  private void onDisconnect() {
    if (myStrategy.isStopSessionOnDisconnect()) {
      doStop();
      getSession().stop();
    }
  }

  protected void start() {
    myDriver.start(this);
  }

  protected final void registerHandlers() {
    myDriver.registerHandlers(this);

    // The error output handler is registered only when the strategy enables error output. The text
    // goes to the session console in error style.
    if (myStrategy.isPrintErrorOutput()) {
      myDriver.registerErrorOutputHandler(getConnection(), new ErrorOutputHandler() {
        @Override
        public void onErrorOutput(@NotNull String errorText) {
          PhpDebugProcess.this.printErrorOutput(errorText);
        }
      });
    }
  }

  /**
   * The temporary run-to-position breakpoint belonged to the old connection, so its id is dropped.
   * Only the line and exception handlers are refreshed; the method handlers are not.
   */
  private void refresh() {
    myTemporaryBreakpointId = null;

    getLineBreakpointHandler().refresh();
    getExceptionBreakpointHandler().refresh();
  }

  /**
   * Owns no resources directly. The strategy and consoles registered under this process through
   * Disposer are disposed by the framework along with it.
   */
  @Override
  public void dispose() {

  }

  /**
   * Each message is prefixed with the process's hash code so output from concurrent sessions can
   * be told apart, for example "12345# connected". The string is built even when debug logging is
   * off.
   */
  public final void log(final String message) {
    final StringBuilder sb = new StringBuilder();
    sb.append(hashCode()).append("# ").append(message);

    if (LOG.isDebugEnabled()) {
      LOG.debug(sb.toString());
    }
  }

  /**
   * The output encoding comes from the project settings. With no connection, the callback gets
   * errorOccurred("disconnected") synchronously and the driver is not called.
   */
  public final void registerBreakpoint(@NotNull final String remoteFilePath,
                                       final int line,
                                       @Nullable final String condition,
                                       @NotNull final RegisterBreakpointCallback callback) {
    final String encoding = PhpDebugUtil.getDebugOutputEncoding(getSession().getProject());
    final S connection = getConnection();

    if (connection == null) {
      callback.errorOccurred("disconnected");
      return;
    }

    myDriver.registerBreakpoint(connection, remoteFilePath, line, condition, encoding, callback);
  }

  /**
   * If the driver lacks exception breakpoint support, a warning notification is shown and the
   * callback is never invoked.
   */
  public final void registerExceptionBreakpoint(@NotNull final String exception,
                                                @NotNull final RegisterBreakpointCallback callback) {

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

  /**
   * Like registerBreakpoint, a missing connection is reported to the callback as "disconnected"
   * without contacting the driver.
   */
  public final void unregisterBreakpoint(@NotNull final String breakpointId,
                                         @NotNull final UnregisterBreakpointCallback callback) {
    final S connection = getConnection();

    if (connection == null) {
      callback.errorOccurred("disconnected");
      return;
    }

    myDriver.unregisterBreakpoint(connection, breakpointId, callback);
  }

  public void onReady(@NotNull final PhpSuspendContext suspendContext) {
    onReady(suspendContext, null);
  }

  /**
   * The checks run in this order: remove any temporary breakpoint, resume if there is no frame,
   * match an exception breakpoint, match a line or resolved-line breakpoint (only after RESUME),
   * match a method breakpoint by name (only after AUTO_STEP_OVER), match a line-method breakpoint.
   * If none applies, a plain position is reported. The first check that applies ends the method.
   */
  public void onReady(@NotNull final PhpSuspendContext suspendContext, @Nullable final String exception) {

    // The stop is handled only after the unregister request answers. Both outcomes clear the id
    // and re-enter onReady, so the second pass skips this block.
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
      return;
    }

    final PhpStackFrame topFrame = suspendContext.getTopFrame();
    // If there is no top frame, the engine is resumed and nothing is shown to the user.
    if (topFrame == null) {
      getSession().resume();
      return;
    }

    // If no exception breakpoint matches the exception name, handling falls through to the line
    // checks as for a normal stop.
    if (StringUtil.isNotEmpty(exception)) {
      XBreakpoint<PhpExceptionBreakpointProperties> breakpoint = getExceptionBreakpointHandler().findBreakpoint(exception);
      if (breakpoint != null) {
        handleBreakpoint(suspendContext, breakpoint);
        return;
      }
    }

    final XSourcePosition sourcePosition = topFrame.getSourcePosition();
    // Because these checks require RESUME, a stop that ends a step is reported as a position
    // rather than a breakpoint hit, even on a line that has a breakpoint. runToPosition also sets
    // RESUME.
    if (myLastStepCommand == PhpStepCommand.RESUME && sourcePosition != null) {
      PhpLineBreakpointHandler handler = getLineBreakpointHandler();
      final XLineBreakpoint<XBreakpointProperties> breakpoint = handler.findBreakpoint(sourcePosition);

      if (breakpoint != null) {
        handleBreakpoint(suspendContext, breakpoint);
        return;
      }

      // This catches a breakpoint the engine placed on a different line from the one the user set.
      // The lookup goes through the remote path; see findResolvedBreakpoint.
      final XLineBreakpoint resolvedBreakpoint = findResolvedBreakpoint(sourcePosition, handler);
      if (resolvedBreakpoint != null) {
        // the debugger resolved this breakpoint to another line; optionally move it to the line where execution stopped
        if (resolvedBreakpoint instanceof XLineBreakpointImpl &&
            PhpApplicationDebugConfiguration.getInstance().getState().isXdebugResolveBreakpoints()) {
          // setLine takes the 0-based line where execution stopped. The move is queued with
          // invokeLater and runs only when the resolve-breakpoints setting is on.
          ApplicationManager.getApplication().invokeLater(() -> ((XLineBreakpointImpl)resolvedBreakpoint).setLine(sourcePosition.getLine()));
        }
        PhpDebugNotificationUtils.notifyIfNecessary(getSession().getProject(), resolvedBreakpoint);
        handleBreakpoint(suspendContext, resolvedBreakpoint);
        return;
      }
    }

    // The top frame's function name is used by both method breakpoint lookups below.
    final String stopMethodName = topFrame.getFunctionName();

    // AUTO_STEP_OVER is set only by the automatic step over issued further down in this method.
    // This name match is therefore the second half of that step.
    if (myLastStepCommand == PhpStepCommand.AUTO_STEP_OVER) {
      final XBreakpoint<PhpMethodBreakpointProperties> breakpoint = myMethodBreakpointValidator.findMethodBreakpoint(stopMethodName);

      if (breakpoint != null) {
        handleBreakpoint(suspendContext, breakpoint);
        return;
      }
    }

    if (sourcePosition != null) {
      // find method breakpoint by source position
      int stopLineNumber = sourcePosition.getLine();
      XBreakpoint<PhpMethodBreakpointProperties> lineMethodBreakpoint =
        myMethodBreakpointValidator.findMethodBreakpointOnLine(stopMethodName, stopLineNumber);

      // Both branches return, so positionReached is never called for a stop that matches a
      // line-method breakpoint.
      if (lineMethodBreakpoint != null) {
        if (PhpCompletionContributor.PHP_PREDEFINED_FUNCTIONS.contains(stopMethodName)) {
          handleBreakpoint(suspendContext, lineMethodBreakpoint);
        }
        else {
          // not a predefined function: step over automatically, the method breakpoint is checked again on the next stop
          startStepOver(true);
        }
        return;
      }
    }

    // No breakpoint explains the stop, for example the end of a step, so the session simply shows
    // the suspended position.
    getSession().positionReached(suspendContext);
  }

  @Nullable
  private XLineBreakpoint findResolvedBreakpoint(@NotNull XSourcePosition sourcePosition, @NotNull PhpLineBreakpointHandler handler) {
    final PhpPathMapper pathMapper = myStrategy.getPathMapper();
    if (pathMapper == null) {
      return null;
    }
    String remotePath = pathMapper.getRemoteFilePath(sourcePosition.getFile().getPath());
    if (remotePath == null) {
      return null;
    }
    String originalBreakpointId = handler.findResolvedBreakpoint(remotePath, sourcePosition.getLine() + 1);
    return StringUtil.isNotEmpty(originalBreakpointId) ? handler.findBreakpointById(originalBreakpointId) : null;
  }

  /**
   * Only a condition the driver cannot evaluate itself is evaluated here on the client. True
   * reports the hit and false resumes. An evaluation error is treated as a hit, so a broken
   * condition still stops.
   */
  private void handleBreakpoint(final PhpSuspendContext suspendContext, final XBreakpoint<? extends XBreakpointProperties> breakpoint) {
    String condition;
    final XExpression conditionExpression = breakpoint.getConditionExpression();
    condition = conditionExpression == null ? null : conditionExpression.getExpression();

    if (condition != null && !isConditionalBreakpointSupported(breakpoint)) {
      evalBoolean(condition, new BooleanEvaluateCallback() {
        @Override
        public void evaluated(final boolean value) {
          if (value) {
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
    else {
      onBreakpointReached(breakpoint, suspendContext);
    }
  }

  /**
   * If there is a log expression, it is evaluated before the hit is reported. If evaluation fails,
   * a message containing the expression text is logged in place of a value.
   */
  private void onBreakpointReached(@NotNull final XBreakpoint<? extends XBreakpointProperties> breakpoint,
                                   @NotNull final PhpSuspendContext suspendContext) {
    final XExpression logExpressionObject = breakpoint.getLogExpressionObject();
    final String logExpression = logExpressionObject == null ? null : logExpressionObject.getExpression();

    if (logExpression == null) {
      onBreakpointReached(breakpoint, null, suspendContext);
      return;
    }

    evalString(logExpression, new StringEvaluateCallback() {
      @Override
      public void evaluated(@NotNull String result) {
        onBreakpointReached(breakpoint, result, suspendContext);
      }

      @Override
      public void errorOccurred() {
        onBreakpointReached(breakpoint, PhpBundle.message("debug.error.cannot.evaluate.expression0", logExpression), suspendContext);
      }
    });
  }

  private void onBreakpointReached(@NotNull final XBreakpoint<? extends XBreakpointProperties> breakpoint,
                                   @Nullable final String evaluatedLogExpression,
                                   @NotNull final PhpSuspendContext suspendContext) {
    // breakpointReached returns false when the session decides not to suspend, and the engine is
    // then resumed.
    if (!getSession().breakpointReached(breakpoint, evaluatedLogExpression, suspendContext)) {
      getSession().resume();
    }
  }

  /**
   * The driver decides which breakpoints carry conditions the engine evaluates itself. Those
   * conditions skip the client-side evaluation in handleBreakpoint.
   */
  protected final boolean isConditionalBreakpointSupported(final XBreakpoint<? extends XBreakpointProperties> breakpoint) {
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

  @NotNull
  public PhpMethodBreakpointRegistrationHandler<PhpDebugProcess, XBreakpoint<PhpMethodBreakpointProperties>> getMethodBreakpointHandler() {
    return myMethodBreakpointHandler;
  }

  @NotNull
  public PhpMethodBreakpointRegistrationHandler<PhpDebugProcess, XLineBreakpoint<PhpMethodBreakpointProperties>> getLineMethodBreakpointHandler() {
    return myLineMethodBreakpointHandler;
  }

  /**
   * These four methods hand path-resolution failures to the strategy, along with the reloader it
   * may run to retry loading the node.
   */
  public final void onCannotFindPathMapper(@NotNull final XCompositeNode node, @NotNull final Runnable reloader) {
    myStrategy.onCannotFindPathMapper(node, reloader);
  }

  public final void onCannotFindLocalPath(@NotNull final XCompositeNode node,
                                          @NotNull final String remoteFilePath,
                                          @NotNull final Runnable reloader) {
    myStrategy.onCannotFindLocalPath(node, remoteFilePath, reloader);
  }

  public final void onCannotFindLocalFile(@NotNull final XCompositeNode node,
                                          @NotNull final String remoteFilePath,
                                          @NotNull final String localPath,
                                          @NotNull final Runnable reloader) {
    myStrategy.onCannotFindLocalFile(node, remoteFilePath, localPath, reloader);
  }

  public void onScriptOutsideProject(@NotNull XCompositeNode node,
                                     @NotNull String remoteFilePath,
                                     @NotNull VirtualFile localFile,
                                     @NotNull Runnable reloader) {
    myStrategy.onScriptOutsideProject(node, remoteFilePath, localFile, reloader);
  }

  /**
   * With no connection, errorOccurred is called synchronously. In handleBreakpoint that counts as
   * a hit.
   */
  public final void evalBoolean(@NotNull final String booleanExpression, @NotNull final BooleanEvaluateCallback callback) {
    final String encoding = PhpDebugUtil.getDebugOutputEncoding(getSession().getProject());
    final S connection = getConnection();

    if (connection == null) {
      callback.errorOccurred();
      return;
    }

    connection.evalBoolean(booleanExpression, encoding, callback);
  }

  public final void evalString(@NotNull final String expression, @NotNull final StringEvaluateCallback callback) {
    // Parsing PSI requires read access, so the validity check runs inside a read action.
    Boolean isValid = ReadAction.compute(() -> isValidToStringArgument(expression));
    // An expression rejected by the parse check fails immediately, without a request to the
    // engine.
    if (!isValid) {
      callback.errorOccurred();
      return;
    }
    String encoding = PhpDebugUtil.getDebugOutputEncoding(getSession().getProject());
    S connection = getConnection();
    if (connection == null) {
      callback.errorOccurred();
      return;
    }
    // The request goes through the callback's evaluate method. Its default sends evalString on the
    // connection, and an implementation may override it.
    callback.evaluate(connection, expression, encoding);
  }

  private static void doEval(@NotNull final String expression,
                             @NotNull final StringEvaluateCallback callback,
                             final String encoding,
                             final PhpDebugConnection connection) {
    connection.evalString(expression, encoding, callback);
  }

  /**
   * Wraps the expression with the connection's to-string form in a throwaway PHP file and parses
   * it. The file then must contain a unary expression whose operand exists and contains no parse
   * error element; otherwise the expression is rejected.
   */
  private boolean isValidToStringArgument(String expression) {
    PsiFile fragment = PsiManager.getInstance(getSession().getProject())
      .findFile(new LightVirtualFile("fragment." + PhpFileType.INSTANCE.getDefaultExtension(),
                                     "<?php " + XdebugConnection.getToStringExpression(expression) + ";"));
    UnaryExpression castExpression = PsiTreeUtil.findChildOfType(fragment, UnaryExpression.class);
    PhpPsiElement value = castExpression != null ? castExpression.getValue() : null;
    return value != null && PsiTreeUtil.findChildOfType(value, PsiErrorElement.class) == null;
  }

  @Nullable
  @Override
  public XSmartStepIntoHandler<?> getSmartStepIntoHandler() {
    return mySmartStepIntoHandler;
  }

  @Nullable
  public PhpSmartStepIntoState getSmartStepIntoState() {
    return mySmartStepIntoState;
  }

  public boolean isProcessingSmartStepInto() {
    return mySmartStepIntoState != null;
  }

  /**
   * RESUME is set first so the stop at the target line goes through the line breakpoint checks.
   * Every failure path (no mapper, no remote path, no connection, registration error) still
   * resumes, just without the temporary breakpoint.
   */
  @Override
  public final void runToPosition(@NotNull final XSourcePosition position, @Nullable final XSuspendContext context) {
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

    // The temporary breakpoint has no condition and an empty encoding. Its id is stored before
    // resuming, so the next onReady removes it.
    myDriver.registerBreakpoint(connection, remoteFilePath, position.getLine(), null, "", new RegisterBreakpointCallback() {

      @Override
      public void registered(@NotNull final String breakpointId) {
        myTemporaryBreakpointId = breakpointId;
        getSession().resume();
      }

      @Override
      public void errorOccurred(@Nullable final String errorMessage) {
        getSession().resume();
      }
    });
  }

  /**
   * Editor lines are 0-based and the state stores 1-based lines, for example a range of 4 to 6
   * becomes 5 to 7. The driver takes this process and reads the state from it.
   */
  public final void startSmartStepInto(final int lineRangeStart,
                                       final int lineRangeEnd,
                                       @Nullable Set<String> classReference,
                                       String @NotNull ... variant) {
    myLastStepCommand = PhpStepCommand.STEP_INTO;
    mySmartStepIntoState = new PhpSmartStepIntoState(classReference, variant, lineRangeStart + 1, lineRangeEnd + 1);
    myDriver.startSmartStepInto(this);
  }

  /**
   * The user is warned when the chosen function never ran. The state is cleared in either case,
   * which ends isProcessingSmartStepInto.
   */
  public void stopSmartStepInto(boolean methodWasExecuted) {
    if (!methodWasExecuted) {
      PhpDebugUtil.NOTIFICATION_GROUP
        .createNotification(PhpBundle.message("debug.process.smart.step.into.function.was.not.executed"), MessageType.WARNING)
        .notify(getSession().getProject());
    }
    mySmartStepIntoState = null;
  }

  /**
   * With no connection, nothing is sent and the last command stays unchanged. The auto flag
   * selects AUTO_STEP_OVER, which enables the method-name match on the next onReady.
   */
  private void startStepOver(boolean isAutoStep) {
    final S connection = getConnection();

    if (connection == null) {
      return;
    }
    if (isAutoStep) {
      myLastStepCommand = PhpStepCommand.AUTO_STEP_OVER;
    }
    else {
      myLastStepCommand = PhpStepCommand.STEP_OVER;
    }
    myDriver.startStepOver(connection);
  }

  public final void startStepOver(@Nullable final XSuspendContext context) {
    startStepOver(false);
  }

  /**
   * Steps into without consulting the step filters.
   */
  public void startForceStepInto(@Nullable final XSuspendContext context) {
    final S connection = getConnection();
    if (connection == null) {
      return;
    }
    myLastStepCommand = PhpStepCommand.STEP_INTO;
    myDriver.startStepInto(connection);
  }

  /** Plain step into, without step filters. */
  public final void startStepInto() {
    S connection = getConnection();

    if (connection == null) {
      return;
    }

    myDriver.startStepInto(connection);
  }

  /**
   * Filtered stepping is used only when the project's step filters list something to skip. The
   * driver gets this process so it can continue stepping on later stops.
   */
  public final void startStepInto(@Nullable final XSuspendContext context) {
    final S connection = getConnection();

    if (connection == null) {
      return;
    }

    myLastStepCommand = PhpStepCommand.STEP_INTO;
    XDebugSession xDebugSession = getSession();
    if (xDebugSession != null) {
      PhpStepFiltersConfiguration.State filters = PhpStepFiltersConfiguration.getInstance(xDebugSession.getProject()).getState();
      if (!filters.isNothingToSkip()) {
        myDriver.startFilteredStepInto(this, connection, filters);
      }
      else {
        myDriver.startStepInto(connection);
      }
    }
  }

  public final void startStepOut(@Nullable final XSuspendContext context) {
    final S connection = getConnection();

    if (connection == null) {
      return;
    }

    myLastStepCommand = PhpStepCommand.STEP_OUT;
    myDriver.startStepOut(connection);
  }

  /**
   * Without a connection there is nothing to stop, and the call does nothing.
   */
  @Override
  public final void stop() {
    final S connection = getConnection();
    if (connection == null) {
      return;
    }
    myDriver.stop(connection);
  }

  /**
   * RESUME is recorded only when a connection exists, so the next stop is matched against line
   * breakpoints.
   */
  public final void resume(@Nullable final XSuspendContext context) {
    final S connection = getConnection();
    if (connection == null) {
      return;
    }
    myLastStepCommand = PhpStepCommand.RESUME;
    myDriver.resume(connection);
  }

  /**
   * These methods forward toolbar actions, value markers, the session id name and breakpoint popup
   * actions to the driver or strategy unchanged.
   */
  public final void registerAdditionalActions(@NotNull final DefaultActionGroup leftToolbar, @NotNull final DefaultActionGroup topToolbar,
                                              @NotNull final DefaultActionGroup settings) {
    myDriver.registerAdditionalActions(leftToolbar, topToolbar, settings, this);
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
   * True whenever a stdout console exists, whether the caller supplied it or sessionInitialized
   * created it.
   */
  public boolean isExternalStdoutEnabled() {
    return myExternalStdoutConsole != null;
  }

  public void printExternalStdout(@NotNull String data) {
    if (myExternalStdoutConsole != null) {
      myExternalStdoutConsole.print(data, ConsoleViewContentType.NORMAL_OUTPUT);
    }
  }

  /**
   * If the project is still open, an interactive PHP console is built, paired with the given
   * console when one exists. If the project is disposed, the given console or the default console
   * is returned instead.
   */
  @Override
  @NotNull
  public ExecutionConsole createConsole() {
    XDebugSession session = getSession();
    if (myConsole != null) {
      ExecutionConsole result =
        !session.getProject().isDisposed() ? createInteractiveConsole(session, myConsole) : myConsole;
      return result;
    }
    else {
      ExecutionConsole result =
        !session.getProject().isDisposed() ? createInteractiveConsole(session) : super.createConsole();
      return result;
    }
  }

  @NotNull
  private ExecutionConsole createInteractiveConsole(@NotNull XDebugSession session, final ConsoleView console) {
    XDebugProcess debugProcess = session.getDebugProcess();
    PhpDebuggerConsoleExecuteActionHandler consoleExecuteActionHandler = new PhpDebuggerConsoleExecuteActionHandler(debugProcess);

    ProcessHandler processHandler = debugProcess.getProcessHandler();

    final LanguageConsoleView primaryConsole = createLanguageConsole(session, consoleExecuteActionHandler, processHandler);

    // The given console is the duplex view's primary and the PHP language console its secondary.
    // When the user switches to the secondary view, focus moves to its input editor.
    DuplexConsoleView<ConsoleView, LanguageConsoleView> duplexConsoleView =
      new DuplexConsoleView<ConsoleView, LanguageConsoleView>(console, primaryConsole, "php.debug.console.enabled") {
        @Override
        public void enableConsole(boolean primary) {
          super.enableConsole(primary);

          if (!primary && !isPrimaryConsoleEnabled()) {
            LanguageConsoleView languageConsole = getSecondaryConsoleView();
            IdeFocusManager.findInstance().requestFocus(languageConsole.getCurrentEditor().getContentComponent(), true);
          }
        }
      };

    // Message filters, which depend on path mapping, are added only when a mapper is available.
    PhpPathMapper pathMapper = myStrategy.getPathMapper();
    if (pathMapper != null) {
      PhpExecutionUtil.addMessageFilters(session.getProject(), duplexConsoleView, pathMapper);
    }
    // The flag on the console's virtual file marks its input as the interactive debugger console
    // for the editors provider.
    primaryConsole.getVirtualFile().putUserData(PhpDebuggerEditorsProvider.PHP_INTERACTIVE_CONSOLE, true);
    duplexConsoleView.getSecondaryConsoleView().getVirtualFile()
      .putUserData(PhpDebuggerEditorsProvider.PHP_INTERACTIVE_CONSOLE, true);
    duplexConsoleView.setEnabled(true);
    duplexConsoleView.attachToProcess(processHandler);

    // When the debugged process terminates, the language console becomes read-only.
    processHandler.addProcessListener(getListener(processHandler, primaryConsole));

    // The duplex view is disposed together with this process.
    Disposer.register(this, duplexConsoleView);

    return duplexConsoleView;
  }

  @NotNull
  private ExecutionConsole createInteractiveConsole(@NotNull XDebugSession session) {
    XDebugProcess debugProcess = session.getDebugProcess();
    PhpDebuggerConsoleExecuteActionHandler consoleExecuteActionHandler = new PhpDebuggerConsoleExecuteActionHandler(debugProcess);

    ProcessHandler processHandler = debugProcess.getProcessHandler();

    final LanguageConsoleView primaryConsole = createLanguageConsole(session, consoleExecuteActionHandler, processHandler);

    PhpPathMapper pathMapper = myStrategy.getPathMapper();
    if (pathMapper != null) {
      PhpExecutionUtil.addMessageFilters(session.getProject(), primaryConsole, pathMapper);
    }
    primaryConsole.getVirtualFile().putUserData(PhpDebuggerEditorsProvider.PHP_INTERACTIVE_CONSOLE, true);

    processHandler.addProcessListener(getListener(processHandler, primaryConsole));

    // The standalone language console is likewise disposed with this process.
    Disposer.register(this, primaryConsole);

    return primaryConsole;
  }

  /**
   * A one-shot listener: it removes itself on termination and then, on the EDT, makes the console
   * read-only unless the project is already disposed.
   */
  @NotNull
  private static ProcessAdapter getListener(ProcessHandler processHandler, LanguageConsoleView primaryConsole) {
    return new ProcessAdapter() {
      @Override
      public void processTerminated(@NotNull ProcessEvent event) {
        processHandler.removeProcessListener(this);
        AppUIUtil.invokeOnEdt(() -> {
          if (primaryConsole.getProject().isDisposed()) {
            return;
          }
          primaryConsole.setEditable(false);
        });
      }
    };
  }

  /**
   * Input is parsed as a PHP code fragment whose context element comes from the session's current
   * position, so it is analysed relative to where execution is suspended. If the project is
   * disposed, the default project is used. Input may span several lines.
   */
  @NotNull
  private static LanguageConsoleView createLanguageConsole(@NotNull XDebugSession session,
                                                           PhpDebuggerConsoleExecuteActionHandler consoleExecuteActionHandler,
                                                           ProcessHandler processHandler) {
    LanguageConsoleView console =
      new LanguageConsoleBuilder().processHandler(processHandler).initActions(consoleExecuteActionHandler, "php-debugger-repl")
        .oneLineInput(false).psiFileFactory((VirtualFile file, Project project) -> {
          project = project.isDisposed() ? ProjectManager.getInstance().getDefaultProject() : project;
          PsiElement context = PhpDebuggerEditorsProvider.getContextElement(project, session.getCurrentPosition());
          return new PhpExpressionCodeFragmentImpl(project, file, PhpElementTypes.CODE_FRAGMENT, context, true);
        }).processInputStateKey("php.debugger.console.stdin").build(session.getProject(), PhpLanguage.INSTANCE);
    return console;
  }

  /**
   * Follows the same pattern as exception breakpoints. Without driver support a warning is shown
   * and the callback is not called; without a connection the callback gets "disconnected".
   */
  public final void registerMethodBreakpoint(PhpMethodBreakpointProperties breakpoint, RegisterBreakpointCallback callback) {
    if (!myDriver.isMethodBreakpointSupported()) {
      PhpDebugUtil.NOTIFICATION_GROUP
        .createNotification(PhpBundle.message("debug.php.method.breakpoint.dialog.title"), MessageType.WARNING)
        .notify(getSession().getProject());
      return;
    }

    final S connection = getConnection();

    if (connection == null) {
      callback.errorOccurred("disconnected");
      return;
    }
    myDriver.registerMethodBreakpoint(connection, breakpoint, callback);
  }

  /**
   * The evaluate default sends the request on the connection with this callback as the receiver.
   * evalString always goes through it, so an override can change how the request is made.
   */
  public interface StringEvaluateCallback {
    void evaluated(@NotNull final String result);

    void errorOccurred();

    default void evaluate(PhpDebugConnection connection, String expression, String encoding) {
      connection.evalString(expression, encoding, this);
    }
  }

  public interface BooleanEvaluateCallback {
    void evaluated(final boolean result);

    void errorOccurred();
  }

  /**
   * initializeConnection calls the one-argument form. By default it forwards to the no-argument
   * form, which does nothing.
   */
  public interface InitializeCallback {
    // Callers that do not care about JIT mode implement the no-argument form.
    default void initialized(final boolean isJitMode) {
      initialized();
    }

    default void initialized() {
    }

    void errorOccurred(@NotNull @Nls final String errorTitle, @NotNull @Nls final String errorMessage);
  }

  /**
   * registered receives the engine's breakpoint id. Inside this class, the missing-connection case
   * passes "disconnected" as the error message.
   */
  public interface RegisterBreakpointCallback {

    void registered(@NotNull String breakpointId);

    void errorOccurred(@Nullable String errorMessage);
  }

  /**
   * In onReady, both methods lead to the same continuation.
   */
  public interface UnregisterBreakpointCallback {

    void unregistered();

    void errorOccurred(@Nullable String errorMessage);
  }

  public interface ErrorOutputHandler {
    void onErrorOutput(@NotNull String message);
  }

  public interface PathMappingsChangedCallback {
    void pathMappingsChanged();
  }

  /**
   * AUTO_STEP_OVER marks a step over that onReady issued for a line-method breakpoint, as opposed
   * to a step over the user requested.
   */
  private enum PhpStepCommand {STEP_INTO, STEP_OVER, STEP_OUT, RESUME, AUTO_STEP_OVER}
}
