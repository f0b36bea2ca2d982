/*
 * Waits for the PHP debugger to connect and attaches the debug process to that connection. Once
 * the session is initialized, updateConnection polls the connections manager on a shared alarm
 * thread. It connects to the manager's current connection, or detaches that connection when the
 * ignoreConnection hook rejects it. The lock makes the connected/stopped check and the fetch of
 * the current connection one step. The status message reflects a connected, stopped or
 * still-waiting state.
 */
package com.jetbrains.php.debug.common;

import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.util.Disposer;
import com.intellij.util.Alarm;
import com.intellij.xdebugger.XDebugSession;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.connection.PhpDebugConnection;
import com.jetbrains.php.debug.connection.PhpDebugConnectionsManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpIdeDebugProcess<S extends PhpDebugConnection> extends PhpDebugProcess<S> {

  private final String mySessionId;
  private final PhpDebugConnectionsManager<S> myConnectionsManager;
  private final Alarm myAlarm;
  private final Object myLock = new Object();

  protected PhpIdeDebugProcess(@NotNull final XDebugSession session,
                               @NotNull final String sessionId,
                               @NotNull final PhpDebugConnectionsManager<S> debugConnectionsManager,
                               @NotNull final PhpDebugDriver<S> driver,
                               @NotNull final PhpDebugStrategy strategy,
                               @Nullable final ConsoleView console) {
    this(session, sessionId, debugConnectionsManager, driver, strategy, console, null);
  }

  protected PhpIdeDebugProcess(@NotNull final XDebugSession session,
                               @NotNull final String sessionId,
                               @NotNull final PhpDebugConnectionsManager<S> debugConnectionsManager,
                               @NotNull final PhpDebugDriver<S> driver,
                               @NotNull final PhpDebugStrategy strategy,
                               @Nullable final ConsoleView console,
                               @Nullable final ConsoleView externalStdoutConsole) {
    super(session, driver, strategy, console, externalStdoutConsole);
    // The connections manager is disposed together with this process.
    Disposer.register(this, debugConnectionsManager);
    mySessionId = sessionId;
    myConnectionsManager = debugConnectionsManager;
    // The alarm is parented to this process, so pending poll requests are dropped when the process
    // is disposed.
    myAlarm = new Alarm(Alarm.ThreadToUse.SHARED_THREAD, this);
  }

  @Override
  public String getCurrentStateMessage() {
    if (isConnected()) {
      return PhpBundle.message("debug.process.status.connected");
    }
    else if (getSession().isStopped()) {
      return PhpBundle.message("debug.process.status.disconnected");
    }
    else {
      // While waiting, the message shows the session id name and this process's session id.
      return PhpBundle.message("debug.process.status.wait", getSessionIdName(), mySessionId);
    }
  }

  @Override
  public void sessionInitialized() {
    super.sessionInitialized();
    updateConnection();
  }

  // Polls the connections manager every 100 ms and reschedules itself until the process and session are stopped.
  public void updateConnection() {
    // Clearing pending requests first keeps only one poll loop alive when this method is called
    // again.
    myAlarm.cancelAllRequests();
    myAlarm.addRequest(new Runnable() {
      @Override
      public void run() {
        S currentConnection = null;
        synchronized (myLock) {
          // No connection is fetched once connected or stopped, so a connected process is not
          // connected again.
          if (!isConnected() && !isStopped()) {
            currentConnection = myConnectionsManager.getCurrentConnection();
          }
        }
        if (currentConnection != null) {
          // A rejected connection is asked to detach instead of being connected.
          if (ignoreConnection(currentConnection)) {
            currentConnection.startDetach();
          }
          else {
            connect(currentConnection);
          }
        }
        if (!isStopped() || !getSession().isStopped()) {
          updateConnection();
        }
      }
    }, 100);
  }

  /**
   * Subclasses return true to detach a connection rather than debug it; by default every
   * connection is accepted.
   */
  protected boolean ignoreConnection(@NotNull S currentConnection) {
    return false;
  }
}
