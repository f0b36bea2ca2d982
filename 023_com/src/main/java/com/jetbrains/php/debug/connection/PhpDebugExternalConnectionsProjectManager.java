/*
 * Queues incoming external PHP debug connections for one project and turns each into a debugger
 * session, limiting how many run at once. Connections enter a first-in, first-out queue through
 * scheduleConnection. A message-bus subscription to the accepter's state decides whether that
 * queue is served. While the accepter is started, a pooled-thread alarm runs operate about every
 * 100 ms. Each run moves the head of the queue into the operating set once there is room below the
 * configured maximum, and hands it to handleConnection. A connection leaves the operating set when
 * it is skipped, when starting its session fails, or when its session stops; stopping the accepter
 * or disposing the manager detaches everything still queued.
 */
package com.jetbrains.php.debug.connection;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationListener;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.util.Alarm;
import com.intellij.util.PathUtil;
import com.intellij.util.messages.MessageBus;
import com.intellij.util.ui.UIUtil;
import com.intellij.xdebugger.XDebugProcess;
import com.intellij.xdebugger.XDebugProcessStarter;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebugSessionListener;
import com.intellij.xdebugger.XDebuggerManager;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.servers.PhpServersConfigurable;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;
import com.jetbrains.php.debug.common.PhpDebugDriver;
import com.jetbrains.php.debug.common.PhpDebugProcess;
import com.jetbrains.php.debug.common.PhpDebugProcessFactory;
import com.jetbrains.php.debug.listener.PhpDebugExternalConnectionsAccepter;
import com.jetbrains.php.debug.listener.PhpDebugExternalConnectionsAccepter.StateChangedListener;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import javax.swing.event.HyperlinkEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Subclasses supply only the protocol driver through getDriver; C is the connection type that the
 * driver and the created debug processes work with.
 */
public abstract class PhpDebugExternalConnectionsProjectManager<C extends PhpDebugConnection> implements Disposable {

  private static final Logger LOG = Logger.getInstance("#com.jetbrains.php.debug.connection.PhpDebugExternalConnectionsProjectManager");

  /**
   * Guards myEnabled, myOperatingConnections and myWaitingConnections, which are touched from the
   * alarm's pooled thread, the UI thread and callers of scheduleConnection.
   */
  private final Object myLock = new Object();
  private final Project myProject;
  private final Alarm myAlarm;

  /**
   * Mirrors whether the project's accepter is started; false until the first state change arrives,
   * so nothing queued is served before that.
   */
  private boolean myEnabled = false;

  /**
   * Connections handed to handleConnection and not yet released; its size is compared with the
   * configured maximum of simultaneous connections.
   */
  private final Set<C> myOperatingConnections = new HashSet<>();

  /**
   * Pending connections paired with the remote server name given at scheduling time, which may be
   * null; served oldest first.
   */
  private final LinkedList<Pair<C, String>> myWaitingConnections = new LinkedList<>();

  /**
   * Null until the first session stops with a descriptor; written from the session listener and
   * read when the next session starts.
   */
  private RunContentDescriptor myRunContentDescriptor;

  public PhpDebugExternalConnectionsProjectManager(@NotNull final Project project) {
    myProject = project;
    // The alarm has the project as parent disposable, so it is disposed with the project and
    // scheduleOperate then stops rescheduling.
    myAlarm = new Alarm(Alarm.ThreadToUse.POOLED_THREAD, project);

    MessageBus messageBus = myProject.getMessageBus();
    // The bus connection also lives as long as the project; every accepter start or stop
    // re-evaluates myEnabled.
    messageBus.connect(project).subscribe(StateChangedListener.TOPIC, new StateChangedListener() {
      @Override
      public void stateChanged() {
        accepterStateChanged();
      }
    });
  }

  /**
   * Only enqueues; the polling loop picks the connection up, so it waits until the accepter is
   * started even when nothing else is queued.
   */
  public final void scheduleConnection(@NotNull C connection, @Nullable String remoteServerName) {
    synchronized (myLock) {
      myWaitingConnections.addLast(Pair.create(connection, remoteServerName));
    }
  }

  @Override
  public final void dispose() {
    // Detaches and drops only the queued connections; those already in myOperatingConnections are
    // not touched here.
    detachConnections();
  }

  private boolean isEnabled() {
    synchronized (myLock) {
      return myEnabled;
    }
  }

  private boolean isConnected() {
    // Read outside the lock; with a maximum of 2 and two operating connections this returns true
    // and operate leaves the queue alone. operate calls this while already holding myLock, which
    // works because Java monitors are reentrant.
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
      // Each connection must be added by setConnected and released exactly once; releasing twice,
      // or releasing one never added, logs an assertion failure.
      LOG.assertTrue(myOperatingConnections.remove(connection));
    }
  }

  private void accepterStateChanged() {
    final PhpDebugExternalConnectionsAccepter accepter = PhpDebugExternalConnectionsAccepter.getInstance(myProject);
    synchronized (myLock) {
      // Both branches run under myLock, so a racing scheduleConnection either lands before the
      // queue is cleared and is detached, or after it and waits for the next start.
      myEnabled = accepter.isStarted();
      if (!myEnabled) {
        detachConnections();
      }
      else {
        scheduleOperate();
      }
    }
  }

  private void detachConnections() {
    synchronized (myLock) {
      for (Pair<C, String> it : myWaitingConnections) {
        it.getFirst().startDetach();
      }
      myWaitingConnections.clear();
    }
  }

  private void scheduleOperate() {
    if (myAlarm.isDisposed()) {
      return;
    }
    // Cancelling first keeps at most one pending poll, so repeated start events or operate's
    // self-rescheduling do not stack requests.
    myAlarm.cancelAllRequests();
    // polls the waiting queue after a short delay; operate() reschedules itself while enabled
    myAlarm.addRequest(() -> {
      if (isEnabled()) {
        operate();
      }
    }, 100);
  }

  private void operate() {
    synchronized (myLock) {
      if (!myEnabled) {
        return;
      }
    }

    // Rescheduled before any early return below, so polling continues while the limit is reached
    // or the queue is empty; it ends only when disabled or when the alarm is disposed.
    scheduleOperate();

    Pair<C, String> connectionWithServerName;
    synchronized (myLock) {
      if (isConnected()) {
        return;
      }

      // pollFirst returns null on an empty queue, and then nothing is marked operating.
      connectionWithServerName = myWaitingConnections.pollFirst();

      if (connectionWithServerName != null) {
        // register the connection as operating before handling it,
        // so the next polling cycle already takes it into account
        setConnected(connectionWithServerName.getFirst());
      }
    }

    if (connectionWithServerName != null) {
      // Called outside the lock because it posts work to the UI thread and calls into the
      // debugger.
      handleConnection(connectionWithServerName.getFirst(), connectionWithServerName.getSecond());
    }
  }

  private void handleConnection(@NotNull final C connection, @Nullable final String remoteServerName) {
    String remoteFilePath = connection.getFilePath();
    // Skipped paths and helper scripts are released at once so they do not count against the
    // simultaneous limit.
    if (PhpDebugUtil.isUnderSkippedPath(myProject, remoteServerName, remoteFilePath)) {
      PhpDebugUtil.notifyAboutSkippedFile(myProject, remoteFilePath);
      connection.startDetach();
      setDisconnected(connection);
      return;
    }

    if (PhpDebugUtil.isPhpInfoHelperScript(myProject, remoteServerName, remoteFilePath)) {
      connection.startDetach();
      setDisconnected(connection);
      return;
    }

    // From here on the connection stays in the operating set until sessionStopped or the catch
    // below releases it.
    UIUtil.invokeLaterIfNeeded(() -> {
      try {
        if (myProject.isDisposed()) {
          // Routed through the catch so that a disposed project still detaches and releases the
          // connection.
          throw new ExecutionException("project is already disposed");
        }

        String detectedSessionName = PathUtil.getFileName(remoteFilePath);
        final ConsoleView consoleView = new ConsoleViewImpl(myProject, true);
        final XDebugSession xDebugSession = XDebuggerManager.getInstance(myProject)
          .startSessionAndShowTab(detectedSessionName, myRunContentDescriptor, true, new XDebugProcessStarter() {
            @NotNull
            @Override
            public XDebugProcess start(@NotNull XDebugSession session) throws ExecutionException {
              session.addSessionListener(new XDebugSessionListener() {
                // Records whether the session was ever paused; a stop without any pause triggers
                // the optional warning below.
                boolean wasPaused = false;

                @Override
                public void sessionPaused() {
                  wasPaused = true;
                }

                @Override
                public void sessionStopped() {
                  // state stays null for a disposed project, which skips the warning but still
                  // releases the connection further down.
                  final PhpProjectDebugConfiguration.State state = myProject.isDisposed() ? null : PhpProjectDebugConfiguration.getInstance(myProject).getState();
                  if (state != null && state.isNotifyIfSessionWasFinishedWithoutBeingPaused() && !wasPaused) {
                    final String message = PhpBundle.message("debug.php.external.connection.finished.warning", remoteServerName);
                    NotificationListener notificationListener = new NotificationListener() {
                      @Override
                      public void hyperlinkUpdate(@NotNull Notification notification, @NotNull HyperlinkEvent event) {
                        // The link description selects the action: ignore turns the warning off
                        // and expires the notification, break enables breaking at the first line,
                        // servers opens the settings for this server name.
                        if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                          final String description = event.getDescription();
                          if ("ignore".equals(description)) {
                            state.setNotifyIfSessionWasFinishedWithoutBeingPaused(false);
                            notification.expire();
                          }
                          else if ("break".equals(description)) {
                            state.setBreakAtFirstLine(true);
                            final String title = PhpBundle.message("debug.php.external.connection.finished.break.at.first.line.title");
                            final String message = PhpBundle.message("debug.php.external.connection.finished.break.at.first.line");
                            PhpDebugUtil.showWarningBalloon(myProject, title, message, null);
                          }
                          else if ("servers".equals(description)) {
                            PhpServersConfigurable.openSettings(myProject, remoteServerName);
                          }
                        }
                      }
                    };
                    final String title = PhpBundle.message("debug.php.external.connection.finished.warning.title");
                    PhpDebugUtil.showWarningBalloon(myProject, title, message, notificationListener);
                  }
                  //noinspection unchecked
                  PhpDebugProcess<C> debugProcess = (PhpDebugProcess<C>)session.getDebugProcess();
                  RunContentDescriptor d = debugProcess.getRunContentDescriptor();
                  if (d != null) {
                    // Will be reused for the next debug session to keep the same tab
                    myRunContentDescriptor = d;
                  }
                  // Frees a slot, so the next poll can start a queued connection.
                  setDisconnected(connection);
                }
              });
              // The process is built with this manager's driver and the console created above.
              return PhpDebugProcessFactory.forExternalConnection(session, remoteServerName, getDriver(), consoleView);
            }
          });

        PhpDebugProcess<C> debugProcess = (PhpDebugProcess<C>)xDebugSession.getDebugProcess();
        // The connection is attached only after both the session and its process exist.
        debugProcess.connect(connection);
      }
      catch (ExecutionException e) {
        // A failed start detaches the connection and frees its slot instead of leaving it counted
        // as operating.
        LOG.warn(e);
        connection.startDetach();
        setDisconnected(connection);
      }
    });
  }

  /**
   * Driver handed to every debug process this manager creates.
   */
  protected abstract PhpDebugDriver<C> getDriver();
}
