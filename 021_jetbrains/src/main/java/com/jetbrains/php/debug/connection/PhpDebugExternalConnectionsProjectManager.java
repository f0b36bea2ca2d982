/*
 * Accepts debug connections that arrive with no registered session handler, queues each with its
 * server name, and turns them into debugger sessions one at a time. While the project's connection
 * accepter is started, a self-rescheduling alarm task runs roughly every 100 ms, takes the oldest
 * queued connection and either detaches it or opens a debugger tab for it on the UI thread. A
 * shared lock guards the enabled flag, the busy flag and the queue. When the accepter stops, or
 * the project is disposed, every queued connection is detached and dropped.
 */
package com.jetbrains.php.debug.connection;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Pair;
import com.intellij.util.Alarm;
import com.intellij.util.PathUtil;
import com.intellij.util.ui.UIUtil;
import com.intellij.xdebugger.XDebugProcess;
import com.intellij.xdebugger.XDebugProcessStarter;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebugSessionAdapter;
import com.intellij.xdebugger.XDebuggerManager;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.common.PhpDebugDriver;
import com.jetbrains.php.debug.common.PhpDebugProcess;
import com.jetbrains.php.debug.common.PhpDebugProcessFactory;
import com.jetbrains.php.debug.listener.PhpDebugExternalConnectionsAccepter;

import java.util.LinkedList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpDebugExternalConnectionsProjectManager<C extends PhpDebugConnection> implements Disposable {

  /**
   * Guards myEnabled, myConnected and the queue; the UI-thread session code only touches them
   * through setConnected.
   */
  private final Object myLock = new Object();
  private final Project myProject;
  private final Alarm myAlarm;
  /**
   * True from the moment a connection is taken from the queue until its session stops or fails to
   * start, so at most one queued connection is being turned into a session at once.
   */
  private boolean myConnected = false;
  private boolean myEnabled = false;
  /**
   * FIFO queue of connections paired with the server name they were scheduled with; the name may
   * be null.
   */
  private volatile LinkedList<Pair<C, String>> myConnections = new LinkedList<Pair<C, String>>();
  /**
   * Descriptor saved from the last stopped session and passed to startSessionAndShowTab for the
   * next one.
   */
  private RunContentDescriptor myRunContentDescriptor;

  public PhpDebugExternalConnectionsProjectManager(@NotNull Project project) {
    Disposer.register(project, this);
    myProject = project;
    // Bound to the project, so pending requests go away when the project is disposed.
    myAlarm = new Alarm(Alarm.ThreadToUse.SHARED_THREAD, project);
    myProject.getMessageBus().connect(project)
      .subscribe(PhpDebugExternalConnectionsAccepter.StateChangedListener.TOPIC, new PhpDebugExternalConnectionsAccepter.StateChangedListener() {
        @Override
        public void stateChanged() {
          accepterStateChanged();
        }
      });
  }

  @Override
  public void dispose() {
    detachConnections();
  }

  public boolean isEnabled() {
    synchronized (myLock) {
      return myEnabled;
    }
  }

  private void setConnected(boolean connected) {
    synchronized (myLock) {
      myConnected = connected;
    }
  }

  public void accepterStateChanged() {
    final PhpDebugExternalConnectionsAccepter connectionsAccepter = PhpDebugExternalConnectionsAccepter.getInstance(myProject);
    synchronized (myLock) {
      myEnabled = connectionsAccepter.isStarted();
      if (myEnabled) {
        scheduleOperate();
      }
      else {
        // Connections queued while disabled are detached here; a polling tick already scheduled
        // then returns early because myEnabled is false.
        detachConnections();
      }
    }
  }

  private void detachConnections() {
    synchronized (myLock) {
      for (Pair<C, String> connection : myConnections) {
        connection.getFirst().startDetach();
      }
      myConnections.clear();
    }
  }

  public void scheduleConnection(@NotNull C connection, @Nullable String serverName) {
    synchronized (myLock) {
      myConnections.addLast(Pair.create(connection, serverName));
    }
  }

  private void scheduleOperate() {
    // Cancelling first keeps at most one pending tick, so repeated state changes do not start
    // parallel polling loops; the new tick runs after 100 ms.
    myAlarm.cancelAllRequests();
    myAlarm.addRequest(new Runnable() {
      @Override
      public void run() {
        if (isEnabled()) {
          operate();
        }
      }
    }, 100);
  }

  private void operate() {
    synchronized (myLock) {
      if (!myEnabled) {
        return;
      }
    }
    // Rescheduled before any work, so polling continues every 100 ms even when the queue is empty
    // or a session is still running.
    scheduleOperate();

    final Pair<C, String> connection;

    synchronized (myLock) {
      if (myConnected) {
        return;
      }
      connection = myConnections.pollFirst();
      if (connection != null) {
        // Marked busy under the same lock as the poll, so two ticks cannot take connections
        // concurrently.
        myConnected = true;
      }
    }

    if (connection != null) {
      final String remoteFilePath = connection.getFirst().getFilePath();
      final String serverName = connection.getSecond();

      // Connections for skipped paths are reported to the user, detached, and the busy flag is
      // cleared so the next tick can take the next connection.
      if (PhpDebugUtil.isUnderSkippedPath(myProject, serverName, remoteFilePath)) {
        PhpDebugUtil.notifyAboutSkippedFile(myProject, remoteFilePath);
        connection.getFirst().startDetach();
        setConnected(false);
        return;
      }

      // The phpinfo helper script is detached silently, with no notification.
      if (PhpDebugUtil.isPhpInfoHelperScript(myProject, serverName, remoteFilePath)) {
        connection.getFirst().startDetach();
        setConnected(false);
        return;
      }

      UIUtil.invokeLaterIfNeeded(new Runnable() {
        @Override
        public void run() {
          try {
            // The tab is titled with the last path segment, e.g. "/var/www/index.php" gives
            // "index.php".
            String tabTitle = PathUtil.getFileName(remoteFilePath);
            XDebugSession debugSession = XDebuggerManager.getInstance(myProject).startSessionAndShowTab(tabTitle, myRunContentDescriptor,
                                                                                                        true, new XDebugProcessStarter() {
                                                                                  @NotNull
                                                                                  @Override
                                                                                  public XDebugProcess start(@NotNull final XDebugSession session)
                                                                                    throws ExecutionException {
                                                                                    // For a session that started, this listener is the
                                                                                    // only place the busy flag is cleared; it also keeps
                                                                                    // the process's descriptor for the next tab.
                                                                                    session.addSessionListener(new XDebugSessionAdapter() {
                                                                                      @Override
                                                                                      public void sessionStopped() {
                                                                                        PhpDebugProcess<C> debugProcess = (PhpDebugProcess<C>)session.getDebugProcess();
                                                                                        RunContentDescriptor runContentDescriptor = debugProcess.getRunContentDescriptor();
                                                                                        if (runContentDescriptor != null) {
                                                                                          myRunContentDescriptor = runContentDescriptor;
                                                                                        }
                                                                                        setConnected(false);
                                                                                      }
                                                                                    });
                                                                                    // The driver comes from the subclass via getDriver.
                                                                                    PhpDebugProcess debugProcess = PhpDebugProcessFactory.forExternalConnection(session, serverName, getDriver(connection.getFirst()));
                                                                                    return debugProcess;
                                                                                  }
                                                                                              });
            PhpDebugProcess<C> debugProcess = (PhpDebugProcess<C>)debugSession.getDebugProcess();
            // The connection is attached only after the session and its process exist.
            debugProcess.connect(connection.getFirst());
          }
          catch (ExecutionException e) {
            // If the session could not start, the connection is dropped and the queue is
            // unblocked.
            connection.getFirst().startDetach();
            setConnected(false);
          }
        }
      });
    }
  }

  protected abstract PhpDebugDriver<C> getDriver(@NotNull C connection);

}
