/*
 * Queues incoming external debugger connections for a project and turns them, one per polling
 * pass, into debug sessions while the connections accepter is started. The constructor ties the
 * manager to the project's lifetime and subscribes to accepter state changes. While enabled, a
 * shared-thread Alarm runs operate every 100 ms, which moves the oldest waiting connection into
 * the operating set if the configured maximum allows. handleConnection then either detaches it
 * (skipped path or phpinfo helper script) or opens a session on the UI thread, and the session's
 * stop frees the slot. The queue, the operating set and the enabled flag are read and changed
 * under myLock.
 */
package com.jetbrains.php.debug.connection;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationListener;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Pair;
import com.intellij.util.Alarm;
import com.intellij.util.PathUtil;
import com.intellij.util.containers.HashSet;
import com.intellij.util.ui.UIUtil;
import com.intellij.xdebugger.XDebugProcess;
import com.intellij.xdebugger.XDebugProcessStarter;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebugSessionAdapter;
import com.intellij.xdebugger.XDebuggerManager;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.servers.PhpServersConfigurable;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;
import com.jetbrains.php.debug.common.PhpDebugDriver;
import com.jetbrains.php.debug.common.PhpDebugProcess;
import com.jetbrains.php.debug.common.PhpDebugProcessFactory;
import com.jetbrains.php.debug.listener.PhpDebugExternalConnectionsAccepter;

import java.util.LinkedList;
import java.util.Set;

import javax.swing.event.HyperlinkEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpDebugExternalConnectionsProjectManager<C extends PhpDebugConnection> implements Disposable {
  private static final Logger LOG = Logger.getInstance("com.jetbrains.php.debug.connection.PhpDebugExternalConnectionsProjectManager");
  /**
   * Guards myEnabled, myOperatingConnections and myWaitingConnections.
   */
  private final Object myLock = new Object();
  private final Project myProject;
  private final Alarm myAlarm;
  /**
   * Mirrors the accepter's started state and is written only in accepterStateChanged.
   */
  private boolean myEnabled = false;
  /**
   * Connections counted against the simultaneous-connection limit: added in operate, removed
   * through setDisconnected.
   */
  private final Set<C> myOperatingConnections = new HashSet<>();
  /**
   * FIFO queue of connection and server name: scheduleConnection appends at the tail and operate
   * takes from the head.
   */
  private final LinkedList<Pair<C, String>> myWaitingConnections = new LinkedList<>();
  /**
   * Descriptor of the last stopped session that had one, passed to startSessionAndShowTab for the
   * next session.
   */
  private RunContentDescriptor myRunContentDescriptor;

  /**
   * The Alarm and the message-bus connection are tied to the project and go away with it. No
   * polling starts until a stateChanged event arrives, because myEnabled starts false.
   */
  public PhpDebugExternalConnectionsProjectManager(@NotNull final Project project) {
    Disposer.register(project, this);
    myProject = project;
    myAlarm = new Alarm(Alarm.ThreadToUse.SHARED_THREAD, project);
    myProject.getMessageBus().connect(project).subscribe(PhpDebugExternalConnectionsAccepter.StateChangedListener.TOPIC,
                                                         new PhpDebugExternalConnectionsAccepter.StateChangedListener() {
                                                           @Override
                                                           public void stateChanged() {
                                                             accepterStateChanged();
                                                           }
                                                         });
  }

  /**
   * Only enqueues the connection. It is picked up by a later operate pass, which runs only while
   * the accepter is started.
   */
  public final void scheduleConnection(@NotNull C connection, @Nullable String serverName) {
    synchronized (myLock) {
      myWaitingConnections.addLast(Pair.create(connection, serverName));
    }
  }

  /**
   * Detaches only connections still waiting; operating connections are released by their own
   * sessions.
   */
  public final void dispose() {
    detachConnections();
  }

  private boolean isEnabled() {
    synchronized (myLock) {
        return myEnabled;
      }
  }

  /**
   * Reports whether the limit is reached. With a maximum of 2 and two operating connections it
   * returns true, so operate takes nothing. With a maximum of 0 no connection is ever taken. The
   * lock is reentrant, so operate can call this while holding it.
   */
  private boolean isConnected() {
    final int maxSimultaneousConnections = PhpProjectDebugConfiguration.getInstance(myProject).getState().getMaxSimultaneousConnections();

    synchronized (myLock) {
      return myOperatingConnections.size() >= maxSimultaneousConnections;
    }
  }

  private void setConnected(@NotNull C connection) {
    synchronized (myLock) {
      myOperatingConnections.add(connection);
    }
  }

  private void setDisconnected(@NotNull C connection) {
    synchronized (myLock) {
      // A connection released while it is not in the set is reported through LOG.assertTrue.
      LOG.assertTrue(myOperatingConnections.remove(connection));
    }
  }

  /**
   * Enabling starts the polling loop. Disabling detaches the waiting queue. Pending Alarm requests
   * still run but do nothing, because they check isEnabled first.
   */
  private void accepterStateChanged() {
    final PhpDebugExternalConnectionsAccepter connectionsAccepter = PhpDebugExternalConnectionsAccepter.getInstance(myProject);

    synchronized (myLock) {
      myEnabled = connectionsAccepter.isStarted();

      if (myEnabled) {
        scheduleOperate();
      }
      else {
        detachConnections();
      }
    }
  }

  private void detachConnections() {
    synchronized (myLock) {
      for (Pair<C, String> connection : myWaitingConnections) {
        connection.first.startDetach();
      }
      myWaitingConnections.clear();
    }
  }

  private void scheduleOperate() {
    // Cancelling before adding keeps at most one pending request, so repeated enable events do not
    // create parallel pollers.
    myAlarm.cancelAllRequests();
    myAlarm.addRequest(new Runnable() {
                         @Override
                         public void run() {
                           if (isEnabled()) {
                             operate();
                           }
                         }
                       },
                       100);
  }

  /**
   * Reschedules itself before any work, so polling repeats every 100 ms until myEnabled turns
   * false. Each pass takes at most one connection: with three queued and a limit of 2, two are
   * taken on successive passes and the third waits for a session to stop.
   */
  private void operate() {
    synchronized (myLock) {
      if (!myEnabled) {
        return;
      }
    }

    scheduleOperate();
    final Pair<C, String> connection;
    synchronized (myLock) {
      // The capacity check, the poll and setConnected share one locked block, so no other thread
      // can fill the last slot between the check and the take.
      if (isConnected()) return;
      connection = myWaitingConnections.pollFirst();
      if (connection != null) {
        setConnected(connection.first);
      }
    }
    // Runs outside the lock because it reads configuration and posts work to the UI thread.
    if (connection != null) {
      handleConnection(connection.first, connection.second);
    }
  }

  /**
   * Every early exit calls startDetach and setDisconnected to return the slot taken in operate.
   */
  private void handleConnection(@NotNull final C connection, @Nullable final String serverName) {
    final String remoteFilePath = connection.getFilePath();

    if (PhpDebugUtil.isUnderSkippedPath(myProject, serverName, remoteFilePath)) {
      PhpDebugUtil.notifyAboutSkippedFile(myProject, remoteFilePath);
      connection.startDetach();
      setDisconnected(connection);
      return;
    }

    if (PhpDebugUtil.isPhpInfoHelperScript(myProject, serverName, remoteFilePath)) {
      connection.startDetach();
      setDisconnected(connection);
      return;
    }

    // The session is created on the event dispatch thread.
    UIUtil.invokeLaterIfNeeded(new Runnable() {
      @Override
      public void run() {
        try {
          // A disposed project goes through the catch block, so the connection is still detached
          // and its slot freed.
          if (myProject.isDisposed()) {
            throw new ExecutionException("project is already disposed");
          }

          final String tabTitle = PathUtil.getFileName(remoteFilePath);
          final XDebugSession debugSession = XDebuggerManager.getInstance(myProject).startSessionAndShowTab(tabTitle, myRunContentDescriptor, true, new XDebugProcessStarter() {
            @Override
            @NotNull
            public XDebugProcess start(@NotNull XDebugSession session) throws ExecutionException {
              session.addSessionListener(new XDebugSessionAdapter() {
                // Set by the first pause of this session, which is read when the session stops.
                boolean wasPaused = false;

                @Override
                public void sessionPaused() {
                  wasPaused = true;
                }

                @Override
                public void sessionStopped() {
                  // The state is null once the project is disposed, which skips the warning.
                  final PhpProjectDebugConfiguration.State state = myProject.isDisposed()
                                                               ? null
                                                               : PhpProjectDebugConfiguration.getInstance(myProject).getState();
                  if (state != null && state.isNotifyIfSessionWasFinishedWithoutBeingPaused() && !wasPaused) {
                    String message = PhpBundle.message("debug.php.external.connection.finished.warning", serverName);

                    NotificationListener notificationListener =
                      new NotificationListener() {
                      @Override
                      public void hyperlinkUpdate(@NotNull Notification notification, @NotNull HyperlinkEvent e) {
                        final String description = e.getDescription();

                        // The link descriptions map to actions: "ignore" turns the warning off and
                        // expires this notification, "break" enables breaking at the first line,
                        // and "servers" opens the settings for this server.
                        if ("ignore".equals(description)) {
                          state.setNotifyIfSessionWasFinishedWithoutBeingPaused(false);
                          notification.expire();
                        }
                        else if ("break".equals(description)) {
                          state.setBreakAtFirstLine(true);
                          String title = PhpBundle.message("debug.php.external.connection.finished.break.at.first.line.title");
                          String message = PhpBundle.message("debug.php.external.connection.finished.break.at.first.line");
                          PhpDebugUtil.showWarningBalloon(myProject, title, message, null);
                        }
                        else if ("servers".equals(description)) {
                          PhpServersConfigurable.openSettings(myProject, serverName);
                        }
                      }
                    };
                    String title = PhpBundle.message("debug.php.external.connection.finished.warning.title");
                    PhpDebugUtil.showWarningBalloon(myProject, title, message, notificationListener);
                  }

                  PhpDebugProcess<C> debugProcess = (PhpDebugProcess<C>)session.getDebugProcess();
                  final RunContentDescriptor descriptor = debugProcess.getRunContentDescriptor();

                  // A null descriptor leaves the previous one in place for reuse.
                  if (descriptor != null) {
                    myRunContentDescriptor = descriptor;
                  }

                  // Frees the slot, so a later operate pass can take the next waiting connection.
                  setDisconnected(connection);
                }
              });

              return PhpDebugProcessFactory.forExternalConnection(session, serverName, getDriver(connection));
            }
          });

          final PhpDebugProcess<C> debugProcess = (PhpDebugProcess<C>)debugSession.getDebugProcess();
          // The connection is handed over only after the session and its process exist.
          debugProcess.connect(connection);
        }
        catch (ExecutionException ex) {
          // Any failure to start the session detaches the connection and releases its slot, as the
          // early exits do.
          LOG.warn(ex);
          connection.startDetach();
          setDisconnected(connection);
        }
      }
    });
  }

  /**
   * Supplies the protocol driver that PhpDebugProcessFactory uses to build the debug process for
   * the connection.
   */
  protected abstract PhpDebugDriver<C> getDriver(@NotNull C ideConnection);
}
