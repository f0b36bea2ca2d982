/*
 * Runs one PHP debugging session on top of the platform debugger, bound to at most one connection
 * at a time. Protocol work such as start, stepping, breakpoint registration, resume and stop goes
 * to the driver, and environment policy such as path mapping, error output and stop-on-disconnect
 * goes to the strategy. Connection events arrive through statusChanged: CONNECTED registers
 * handlers, initializes the connection, registers breakpoints and then starts, while DISCONNECTED
 * clears the connection and may stop the session. When the script suspends, onReady removes any
 * run-to-position breakpoint, then applies line-breakpoint conditions and log expressions before
 * reporting to the session. myConnected, myConnection and myStopped are read and written only
 * under myLock.
 */
package com.jetbrains.php.debug.common;

import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.execution.ui.ExecutionConsole;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.xdebugger.XDebugProcess;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebugSessionAdapter;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.breakpoints.XBreakpointHandler;
import com.intellij.xdebugger.breakpoints.XBreakpointProperties;
import com.intellij.xdebugger.breakpoints.XLineBreakpoint;
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider;
import com.intellij.xdebugger.frame.XCompositeNode;
import com.intellij.xdebugger.frame.XValueMarkerProvider;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.PhpDebuggerEditorsProvider;
import com.jetbrains.php.debug.connection.ConnectionListener;
import com.jetbrains.php.debug.connection.ConnectionStatus;
import com.jetbrains.php.debug.connection.PhpDebugConnection;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * S is the connection type. The process registers itself as the listener on that connection, and
 * it is a Disposable whose disposal also disposes the strategy.
 */
public class PhpDebugProcess<S extends PhpDebugConnection> extends XDebugProcess
   implements ConnectionListener<S>, Disposable
{
   private static final Logger LOG = Logger.getInstance("#com.jetbrains.php.debug.common.PhpDebugProcess");

   /**
    * Guards myConnected, myConnection and myStopped. myTemporaryBreakpointId and
    * myRunContentDescriptor are accessed without it.
    */
   private final Object myLock;
   private boolean myConnected;
   /**
    * Once set it is never cleared, so connect refuses every later connection.
    */
   private boolean myStopped;
   /**
    * Id of the one-shot breakpoint placed by runToPosition. onReady and refresh clear it.
    */
   private String myTemporaryBreakpointId;
   private RunContentDescriptor myRunContentDescriptor;
   @NotNull private final PhpDebugDriver<S> myDriver;
   @NotNull private final PhpDebugStrategy myStrategy;
   @NotNull private PhpLineBreakpointHandler<PhpDebugProcess> myBreakpointHandler;
   @Nullable private ConsoleView myConsole;
   /**
    * Null until connect succeeds, and null again after a DISCONNECTED event.
    */
   @Nullable private S myConnection;

   public PhpDebugProcess(@NotNull XDebugSession session, @NotNull PhpDebugDriver<S> driver, @NotNull PhpDebugStrategy strategy, @Nullable ConsoleView console) {
      super(session);

      myLock = new Object();
      myConnected = false;
      myStopped = false;
      myTemporaryBreakpointId = null;
      myDriver = driver;
      myStrategy = strategy;

      // Ties the strategy's lifetime to this process, which is disposed when the session stops.
      Disposer.register(this, myStrategy);

      myConsole = console;
      myBreakpointHandler = new PhpLineBreakpointHandler<>(this);

      session.setPauseActionSupported(false);

      session.addSessionListener(new XDebugSessionAdapter() {

         // Marks the process stopped before disposing it, so a connect arriving afterwards returns
         // false.
         public void sessionStopped() {
            doStop();

            Disposer.dispose(PhpDebugProcess.this);
         }
      });

      strategy.registerPathMappingsChangedCallback(new PathMappingsChangedCallback() {

         // Breakpoints are registered by remote file path, and the mapper that supplies those
         // paths comes from the strategy, so the handler re-runs its registration when the
         // mappings change.
         public void pathMappingsChanged() {
            myBreakpointHandler.registerAllUnregisterBreakpoints();
         }
      });
   }

   @NotNull
   public final XDebuggerEditorsProvider getEditorsProvider() {
      return new PhpDebuggerEditorsProvider();
   }

   public final XBreakpointHandler<?>[] getBreakpointHandlers() {
      // Line breakpoints are the only kind this process handles.
      return new XBreakpointHandler[] { getLineBreakpointHandler() };
   }

   public void sessionInitialized() {
      // Cached once the session exists; getRunContentDescriptor returns null before this call.
      myRunContentDescriptor = getSession().getRunContentDescriptor();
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

   public final void print(@NotNull String message, @NotNull ConsoleViewContentType type) {
      // Writes to the session's console view, not to myConsole. Output is dropped when the session
      // has no console view.
      ConsoleView consoleView = getSession().getConsoleView();

      if (consoleView != null) {
         consoleView.print(message, type);
      }
   }

   @Override
   public final void statusChanged(@NotNull S connection, @NotNull ConnectionStatus status) {
      synchronized (myLock) {
         // Drops events from any connection other than the current one. For example, once a
         // DISCONNECTED event has nulled myConnection, later events from that old connection stop
         // here. The lock is released before the switch runs.
         if (connection != myConnection) {
            return;
         }
      }

      switch (status) {
      case CONNECTED:
         onConnect();
         break;
      case DISCONNECTED:
         boolean disconnect = false;

         // Clears state and detaches the listener under the lock, so a concurrent connect sees a
         // consistent pair of myConnected and myConnection.
         synchronized (myLock) {
            if (myConnected) {
               myConnected = false;
               myConnection = null;
               disconnect = true;

               connection.removeListener(this);
            }
         }

         if (disconnect) {
            // onDisconnect runs outside the lock because it may stop the session.
            onDisconnect();
         }

         // Drops the temporary breakpoint id and refreshes the breakpoint handler, even when this
         // process was not marked connected.
         refresh();
      }

      // Runs for every status that passes the filter, including statuses other than CONNECTED and
      // DISCONNECTED.
      getSession().rebuildViews();
   }

   /**
    * Returns false when stopped or already connected, so a second connection is rejected rather
    * than replacing the first. The listener is added before updateStatus, so any status event that
    * call emits reaches statusChanged.
    */
   public final boolean connect(@NotNull S connection) {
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
    * Handlers are registered before the connection is initialized. Breakpoints are registered
    * inside the initialized callback, before start, so they are in place when the script runs. If
    * initialization fails, a warning is shown and the session stops.
    */
   private void onConnect() {
      registerHandlers();

      S connection = getConnection();
      // connect set the connection before the CONNECTED event could pass the filter in
      // statusChanged.
      assert connection != null;

      connection.initializeConnection(new InitializeCallback() {

         public void initialized() {
            getLineBreakpointHandler().registerAllUnregisterBreakpoints();

            start();
         }

         public void errorOccurred(@NotNull String errorTitle, @NotNull String errorMessage) {
            PhpDebugUtil.showWarningNotification(getSession().getProject(), errorTitle, errorMessage);

            getSession().stop();
         }
      });
   }

   /**
    * The session is stopped only when the strategy asks for it. doStop runs first so that no new
    * connection is accepted.
    */
   private void onDisconnect() {
      if (myStrategy.isStopSessionOnDisconnect()) {
         doStop();

         getSession().stop();
      }
   }

   private void start() {
      myDriver.start(this);
   }

   /**
    * Besides the driver's own handlers, routes the connection's error output to the console as
    * error text, but only when the strategy enables it.
    */
   protected final void registerHandlers() {
      myDriver.registerHandlers(this);

      S connection = getConnection();
      assert connection != null;

      if (myStrategy.isPrintErrorOutput()) {
         myDriver.registerErrorOutputHandler(connection, new ErrorOutputHandler() {

            public void onErrorOutput(@NotNull String errorText) {
               printErrorOutput(errorText);
            }
         });
      }
   }

   private void refresh() {
      // Forgets any run-to-position breakpoint, because that id belonged to the connection that
      // just ended.
      myTemporaryBreakpointId = null;

      getLineBreakpointHandler().refresh();
   }

   /**
    * Has nothing to release itself; the strategy is disposed through the Disposer registration in
    * the constructor.
    */
   public void dispose() {
   }

   /**
    * Prefixes the process hash so lines from parallel sessions can be told apart, for example
    * "12345# text".
    */
   public final void log(String text) {
      StringBuilder sb = new StringBuilder();

      sb.append(hashCode());
      sb.append("# ");
      sb.append(text);

      if (LOG.isDebugEnabled()) {
         LOG.debug(sb.toString());
      }
   }

   /**
    * Uses the project's debug output encoding. Without a connection, the callback fails at once
    * with "disconnected" instead of reaching the driver.
    */
   public final void registerBreakpoint(@NotNull String remoteFilePath, int line, @Nullable String condition, @NotNull RegisterBreakpointCallback callback) {
      String encoding = PhpDebugUtil.getDebugOutputEncoding(getSession().getProject());
      S connection = getConnection();

      if (connection == null) {
         callback.errorOccurred("disconnected");

         return;
      }

      myDriver.registerBreakpoint(connection, remoteFilePath, line, condition, encoding, callback);
   }

   /**
    * As with registration, a missing connection fails the callback with "disconnected".
    */
   public final void unregisterBreakpoint(@NotNull String breakpointId, @NotNull UnregisterBreakpointCallback callback) {
      S connection = getConnection();

      if (connection == null) {
         callback.errorOccurred("disconnected");

         return;
      }

      myDriver.unregisterBreakpoint(connection, breakpointId, callback);
   }

   /**
    * Entry point when the script suspends. It first removes any temporary breakpoint, then decides
    * whether the stop is a line breakpoint or an ordinary position.
    */
   public void onReady(@NotNull final PhpSuspendContext suspendContext) {
      if (myTemporaryBreakpointId != null) {
         // Both outcomes null the id before calling onReady again, so the recursion runs at most
         // once and the suspension is still processed if removal fails.
         unregisterBreakpoint(myTemporaryBreakpointId, new UnregisterBreakpointCallback() {
            public void unregistered() {
               myTemporaryBreakpointId = null;

               onReady(suspendContext);
            }

            public void errorOccurred(@Nullable String errorMessage) {
               myTemporaryBreakpointId = null;

               onReady(suspendContext);
            }
         });
         return;
      }

      // When the top frame has no source position, or no breakpoint exists there (for example
      // after a step), the stop is reported as a plain position.
      PhpStackFrame topFrame = suspendContext.getTopFrame();
      XSourcePosition sourcePosition = topFrame.getSourcePosition();

      if (sourcePosition != null) {
         final XLineBreakpoint<XBreakpointProperties> breakpoint = getLineBreakpointHandler().findBreakpoint(sourcePosition);

         if (breakpoint != null) {
            String breakpointCondition = breakpoint.getCondition();

            // The condition is evaluated here only when the driver cannot evaluate conditions
            // itself. A false result resumes without showing anything. An evaluation error counts
            // as a hit, so the user still sees the stop.
            if (breakpointCondition != null && !isConditionalBreakpointSupported()) {
               evalBoolean(breakpointCondition, new BooleanEvaluateCallback() {

                  public void evaluated(boolean result) {
                     if (result) {
                        onBreakpointReached(breakpoint, suspendContext);
                     } else {
                        resume();
                     }
                  }

                  public void errorOccurred() {
                     onBreakpointReached(breakpoint, suspendContext);
                  }
               });
            } else {
               onBreakpointReached(breakpoint, suspendContext);
            }

            return;
         }
      }

      getSession().positionReached(suspendContext);
   }

   /**
    * Evaluates the log expression first. If that fails, a bundle message naming the expression
    * becomes the logged text, so the hit is still reported.
    */
   private void onBreakpointReached(@NotNull final XLineBreakpoint<XBreakpointProperties> breakpoint, @NotNull final PhpSuspendContext suspendContext) {
      final String logExpression = breakpoint.getLogExpression();

      if (logExpression != null) {
         evalString(logExpression, new StringEvaluateCallback() {

            public void evaluated(@NotNull String result) {
               onBreakpointReached(breakpoint, result, suspendContext);
            }

            public void errorOccurred() {
               onBreakpointReached(breakpoint, PhpBundle.message("debug.error.cannot.evaluate.expression0", logExpression), suspendContext);
            }
         });
      } else {
         onBreakpointReached(breakpoint, null, suspendContext);
      }
   }

   private void onBreakpointReached(@NotNull XLineBreakpoint<XBreakpointProperties> breakpoint, @Nullable String evaluatedLogExpression, @NotNull PhpSuspendContext suspendContext) {
      // The session returns false when the breakpoint should not suspend, for example a breakpoint
      // that only logs. In that case execution resumes.
      if (!getSession().breakpointReached(breakpoint, evaluatedLogExpression, suspendContext)) {
         resume();
      }
   }

   protected final boolean isConditionalBreakpointSupported() {
      return myDriver.isConditionalBreakpointSupported();
   }

   @NotNull
   public final PhpLineBreakpointHandler getLineBreakpointHandler() {
      return myBreakpointHandler;
   }

   /**
    * This method and the three after it pass path-resolution failures to the strategy, which
    * receives the node and the reloader to retry with.
    */
   public final void onCannotFindPathMapper(@NotNull XCompositeNode node, @NotNull Runnable reloader) {
      myStrategy.onCannotFindPathMapper(node, reloader);
   }

   public final void onCannotFindLocalPath(@NotNull XCompositeNode node, @NotNull String remoteFilePath, @NotNull Runnable reloader) {
      myStrategy.onCannotFindLocalPath(node, remoteFilePath, reloader);
   }

   public final void onCannotFindLocalFile(@NotNull XCompositeNode node, @NotNull String remoteFilePath, @NotNull String localPath, @NotNull Runnable reloader) {
      myStrategy.onCannotFindLocalFile(node, remoteFilePath, localPath, reloader);
   }

   public void onScriptOutsideProject(@NotNull XCompositeNode node, @NotNull String remoteFilePath, @NotNull VirtualFile localFile, @NotNull Runnable reloader) {
      myStrategy.onScriptOutsideProject(node, remoteFilePath, localFile, reloader);
   }

   /**
    * Without a connection the callback gets errorOccurred. For breakpoint conditions this means
    * the breakpoint is treated as hit.
    */
   public final void evalBoolean(@NotNull String booleanExpression, @NotNull BooleanEvaluateCallback callback) {
      String encoding = PhpDebugUtil.getDebugOutputEncoding(getSession().getProject());
      S connection = getConnection();

      if (connection == null) {
         callback.errorOccurred();

         return;
      }

      connection.evalBoolean(booleanExpression, encoding, callback);
   }

   public final void evalString(@NotNull String expression, @NotNull StringEvaluateCallback callback) {
      String encoding = PhpDebugUtil.getDebugOutputEncoding(getSession().getProject());
      S connection = getConnection();

      if (connection == null) {
         callback.errorOccurred();

         return;
      }

      connection.evalString(expression, encoding, callback);
   }

   /**
    * Every failure (no mapper, no remote path for the file, no connection, a registration error)
    * falls back to a plain resume, so the script never stays paused.
    */
   public final void runToPosition(@NotNull final XSourcePosition position) {
      PhpPathMapper pathMapper = getPathMapper();

      if (pathMapper == null) {
         resume();

         return;
      }

      VirtualFile file = position.getFile();
      String remoteFilePath = pathMapper.getRemoteFilePath(file);

      if (remoteFilePath == null) {
         resume();
      } else {
         S connection = getConnection();

         if (connection == null) {
            resume();

            return;
         }

         // temporary breakpoint, removed again in onReady
         myDriver.registerBreakpoint(connection, remoteFilePath, position.getLine(), null, "", new RegisterBreakpointCallback() {

            public void registered(@NotNull String breakpointId) {
               myTemporaryBreakpointId = breakpointId;

               resume();
            }

            public void errorOccurred(@Nullable String errorMessage) {
               resume();
            }
         });
      }
   }

   /**
    * Stepping does nothing when there is no connection. The same holds for startStepInto,
    * startStepOut, stop and resume.
    */
   public final void startStepOver() {
      S connection = getConnection();

      if (connection == null) {
         return;
      }

      myDriver.startStepOver(connection);
   }

   public final void startStepInto() {
      S connection = getConnection();

      if (connection == null) {
         return;
      }

      myDriver.startStepInto(connection);
   }

   public final void startStepOut() {
      S connection = getConnection();

      if (connection == null) {
         return;
      }

      myDriver.startStepOut(connection);
   }

   /**
    * Only asks the driver to stop the script. myStopped is set by doStop, from session stop or
    * from a disconnect.
    */
   public final void stop() {
      S connection = getConnection();

      if (connection == null) {
         return;
      }

      myDriver.stop(connection);
   }

   public final void resume() {
      S connection = getConnection();

      if (connection == null) {
         return;
      }

      myDriver.resume(connection);
   }

   public final void registerAdditionalActions(@NotNull DefaultActionGroup leftToolbar, @NotNull DefaultActionGroup topToolbar) {
      myDriver.registerAdditionalActions(leftToolbar, topToolbar);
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

   @Override
   @NotNull
   public ExecutionConsole createConsole() {
      // A console passed to the constructor takes precedence over the platform default.
      return myConsole != null ? myConsole : super.createConsole();
   }

   public interface PathMappingsChangedCallback {
      void pathMappingsChanged();
   }

   public interface ErrorOutputHandler {
      void onErrorOutput(@NotNull String errorText);
   }

   /**
    * Both breakpoint callbacks receive the failure message as nullable. This class passes
    * "disconnected" when there is no connection.
    */
   public interface UnregisterBreakpointCallback {
      void unregistered();

      void errorOccurred(@Nullable String errorMessage);
   }

   public interface RegisterBreakpointCallback {
      void registered(@NotNull String breakpointId);

      void errorOccurred(@Nullable String errorMessage);
   }

   /**
    * The evaluate callbacks carry no error detail. Callers here fall back to treating the
    * breakpoint as hit, or to a bundle message.
    */
   public interface StringEvaluateCallback {
      void evaluated(@NotNull String result);

      void errorOccurred();
   }

   public interface BooleanEvaluateCallback {
      void evaluated(boolean result);

      void errorOccurred();
   }

   /**
    * The error path gives a title and message, which onConnect shows as a warning before stopping
    * the session.
    */
   public interface InitializeCallback {
      void initialized();

      void errorOccurred(@NotNull String errorTitle, @NotNull String errorMessage);
   }
}
