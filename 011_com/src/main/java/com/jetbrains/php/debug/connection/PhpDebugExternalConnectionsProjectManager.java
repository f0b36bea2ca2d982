/*
 * Queues incoming external debugger connections per project and starts an IDE debug session for
 * each one, keeping the number running at once within the configured limit. Connections enter a
 * waiting queue through scheduleConnection. While the connection accepter is started, a
 * pooled-thread alarm runs operate every 100 ms, which moves the oldest waiting connection into
 * the operating set and hands it to handleConnection. Each connection leaves the operating set
 * through setDisconnected: when it is rejected, when its session fails to start, or when its
 * session stops. When the accepter stops or the project is disposed, every still-waiting
 * connection is detached.
 */
package com.jetbrains.php.debug.connection;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.Alarm;
import com.intellij.util.PathUtil;
import com.intellij.util.ui.UIUtil;
import com.intellij.xdebugger.XDebugProcess;
import com.intellij.xdebugger.XDebugProcessStarter;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebugSessionListener;
import com.intellij.xdebugger.XDebuggerManager;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;
import com.jetbrains.php.debug.common.PhpDebugDriver;
import com.jetbrains.php.debug.common.PhpDebugProcess;
import com.jetbrains.php.debug.common.PhpDebugProcessFactory;
import com.jetbrains.php.debug.common.PhpDetachReasonMessage;
import com.jetbrains.php.debug.listener.PhpDebugExternalConnectionsAccepter;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpDebugExternalConnectionsProjectManager<C extends PhpDebugConnection> implements Disposable {
  private static final Logger LOG = Logger.getInstance(PhpDebugExternalConnectionsProjectManager.class);

  /**
   * Guards myEnabled, myOperatingConnections and myWaitingConnections, which are touched from the
   * message bus, the alarm's pooled thread and the UI thread.
   */
  private final Object myLock = new Object();
  final Project myProject;
  private final Alarm myAlarm;
  private boolean myEnabled = false;
  /**
   * Connections that hold a slot; their count is compared against the configured maximum to decide
   * whether another may start.
   */
  private final Set<C> myOperatingConnections = new HashSet<>();
  /**
   * FIFO queue of connections with the server name they arrived with (null when none is given).
   */
  private final LinkedList<Pair<C, String>> myWaitingConnections = new LinkedList<>();
  /**
   * Last tab used by an external session, handed to the next session builder so that session can
   * reuse it; written when a session stops.
   */
  RunContentDescriptor myRunContentDescriptor;

  public PhpDebugExternalConnectionsProjectManager(@NotNull Project project) {
    myProject = project;
    // The alarm is registered with this manager as its parent, so it is disposed along with the
    // manager; scheduleOperate checks that before adding requests.
    myAlarm = new Alarm(Alarm.ThreadToUse.POOLED_THREAD, this);
    myProject.getMessageBus().connect(this).subscribe(PhpDebugExternalConnectionsAccepter.StateChangedListener.TOPIC,
                                                      new PhpDebugExternalConnectionsAccepter.StateChangedListener() {
      @Override
      public void stateChanged() {
        accepterStateChanged();
      }
    });
  }

  public final void scheduleConnection(@NotNull C connection, @Nullable String serverName) {
    synchronized (myLock) {
      myWaitingConnections.addLast(Pair.create(connection, serverName));
    }
  }

  @Override
  public final void dispose() {
    // Only connections that are still waiting get detached here; sessions that are already running
    // are left to their own stop handling.
    detachConnections("project disposed");
  }

  private boolean isEnabled() {
    synchronized (myLock) {
      return myEnabled;
    }
  }

  private boolean isConnected() {
    final PhpProjectDebugConfiguration configuration = PhpProjectDebugConfiguration.getInstance(myProject);
    // The limit is read outside the lock. With a limit of 0, size >= 0 always holds, so no waiting
    // connection is ever started.
    int maxSimultaneousConnections = configuration.getState().getMaxSimultaneousConnections();
    synchronized (myLock) {
      return myOperatingConnections.size() >= maxSimultaneousConnections;
    }
  }

  private void setConnected(@NotNull C connection) {
    synchronized (myLock) {
      myOperatingConnections.add(connection);
    }
  }

  final void setDisconnected(@NotNull C connection) {
    synchronized (myLock) {
      // Asserts that the connection held a slot, so each started connection must be reported as
      // disconnected only once.
      LOG.assertTrue(myOperatingConnections.remove(connection));
    }
  }

  private void accepterStateChanged() {
    final PhpDebugExternalConnectionsAccepter connectionsAccepter = PhpDebugExternalConnectionsAccepter.getInstance(myProject);
    synchronized (myLock) {
      myEnabled = connectionsAccepter.isStarted();
      if (myEnabled) {
        scheduleOperate();
      }
      else {
        // Stopping the accepter drops the queue but leaves running sessions alone.
        detachConnections(PhpDetachReasonMessage.ExternalConnectionAccepterStopped.INSTANCE.getMessage());
      }
    }
  }

  private void detachConnections(@NotNull String reason) {
    synchronized (myLock) {
      for (Pair<C, String> connection : myWaitingConnections) {
        connection.first.startDetach(reason);
      }
      myWaitingConnections.clear();
    }
  }

  private void scheduleOperate() {
    if (myAlarm.isDisposed()) return;
    // Cancelling first keeps at most one pending operate request, even when the accepter fires
    // repeated state changes.
    myAlarm.cancelAllRequests();
    myAlarm.addRequest(() -> {
      if (isEnabled()) {
        operate();
      }
    }, 100);
  }

  private void operate() {
    synchronized (myLock) {
      if (!myEnabled) return;
    }
    // Rescheduling before the capacity check keeps polling alive. For example, with a limit of 1
    // and one running session, this call returns at the check below and tries again 100 ms later.
    scheduleOperate();
    Pair<C, String> connection;
    synchronized (myLock) {
      // The capacity check, the dequeue and the slot reservation share one lock, so two runs can't
      // both pass the check for the last free slot.
      if (isConnected()) return;
      connection = myWaitingConnections.pollFirst();
      if (connection != null) {
        setConnected(connection.first);
      }
    }
    if (connection != null) {
      handleConnection(connection.first, connection.second);
    }
  }

  private void handleConnection(@NotNull final C connection, @Nullable final String serverName) {
    String remoteFilePath = connection.getFilePath();
    // Scripts under a skipped path are refused right away and their slot is freed, so the next
    // waiting connection can start on the following tick.
    if (PhpDebugUtil.isUnderSkippedPath(myProject, serverName, remoteFilePath)) {
      PhpDebugUtil.notifyAboutSkippedFile(myProject, remoteFilePath);
      connection.startDetach(new PhpDetachReasonMessage.FileIsUnderSkippedPath(remoteFilePath).getMessage());
      setDisconnected(connection);
    }
    else if (PhpDebugUtil.isPhpInfoHelperScript(myProject, serverName, remoteFilePath)) {
      connection.startDetach(new PhpDetachReasonMessage.FileIsPhpInfoHelperScript(remoteFilePath).getMessage());
      setDisconnected(connection);
    }
    else {
      // Sessions are built on the UI thread; every failure path below frees the slot so the
      // operating count doesn't leak.
      UIUtil.invokeLaterIfNeeded(() -> {
        try {
          if (myProject.isDisposed()) {
            throw new ExecutionException(PhpBundle.message("project.is.already.disposed"));
          }

          String tabTitle = PathUtil.getFileName(remoteFilePath);
          final XDebugProcessStarter starter = new XDebugProcessStarter() {
            @NotNull
            @Override
            public XDebugProcess start(@NotNull XDebugSession session) {
              session.addSessionListener(new XDebugSessionListener() {
                // Per-session flag; it stays false if the session ends without ever suspending.
                private boolean wasPaused;

                @Override
                public void sessionPaused() {
                  wasPaused = true;
                }

                @Override
                public void sessionStopped() {
                  final PhpProjectDebugConfiguration.State state =
                    myProject.isDisposed() ? null : PhpProjectDebugConfiguration.getInstance(myProject).getState();
                  // The warning fires only when the connection named a server, the project is
                  // still open, the setting is on and the session never paused.
                  if (StringUtil.isNotEmpty(serverName) && state != null &&
                      state.isNotifyIfSessionWasFinishedWithoutBeingPaused() && !wasPaused) {
                    PhpDebugNotification.showNotification(myProject, serverName);
                  }

                  // remember the tab so the next external session reuses it
                  final PhpDebugProcess debugProcess = (PhpDebugProcess)session.getDebugProcess();
                  final RunContentDescriptor runContentDescriptor = debugProcess.getRunContentDescriptor();
                  if (runContentDescriptor != null) {
                    myRunContentDescriptor = runContentDescriptor;
                  }
                  setDisconnected(connection);
                }
              });

              return PhpDebugProcessFactory.forExternalConnection(session, serverName, getDriver());
            }
          };

          // The tab is titled after the remote script's file name, and the tool window is shown
          // only on suspend, so runs that never stop don't pop it up.
          final XDebugSession debugSession = XDebuggerManager.getInstance(myProject).
            newSessionBuilder(starter).
            sessionName(tabTitle).
            contentToReuse(myRunContentDescriptor).
            showToolWindowOnSuspendOnly(true).
            showTab(true).
            startSession().getSession();
          final PhpDebugProcess<C> debugProcess = (PhpDebugProcess<C>)debugSession.getDebugProcess();
          // The connection is attached only after the session exists; detaching is then left to
          // the session, whose stop listener frees the slot.
          debugProcess.connect(connection);
        }
        catch (ExecutionException e) {
          LOG.warn(e);
          // A null exception message becomes an empty detach reason.
          connection.startDetach(StringUtil.notNullize(e.getMessage()));
          setDisconnected(connection);
        }
      });
    }
  }

  /**
   * Supplies the protocol driver passed to PhpDebugProcessFactory for every session this manager
   * starts.
   */
  protected abstract PhpDebugDriver<C> getDriver();
}
