/*
 * Queues incoming external debug connections and turns them into IDE debug sessions, at most a
 * configured number at a time. scheduleConnection appends a connection and its remote id to a
 * waiting queue. While the connections accepter reports itself started, an alarm runs every 100
 * ms: each tick reschedules itself and, if a slot is free, moves the oldest waiter into the
 * operating set and hands it to handleConnection. Connections under a skipped path or for the
 * phpinfo helper script are detached at once; the rest get a debug session on the UI thread. When
 * a session stops or fails to start, its slot is freed; when the accepter stops or the manager is
 * disposed, every waiting connection is detached and the queue is emptied.
 */
package com.jetbrains.php.debug.connection;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.ui.RunContentDescriptor;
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
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;
import com.jetbrains.php.debug.common.PhpDebugDriver;
import com.jetbrains.php.debug.common.PhpDebugProcess;
import com.jetbrains.php.debug.common.PhpDebugProcessFactory;
import com.jetbrains.php.debug.listener.PhpDebugExternalConnectionsAccepter;

import java.util.LinkedList;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpDebugExternalConnectionsProjectManager<C extends PhpDebugConnection> implements Disposable {

  private static final Logger LOG = Logger.getInstance("com.jetbrains.php.debug.connection.PhpDebugExternalConnectionsProjectManager");
  private final Object myLock = new Object();
  private final Project myProject;
  private final Alarm myAlarm;
  // guarded by myLock
  private boolean myEnabled = false;
  /**
   * Connections that hold a slot, from being taken off the queue until they are detached or their
   * session stops; its size is compared with the configured maximum.
   */
  private final Set<C> myOperatingConnections = new HashSet<C>();
  /**
   * FIFO of connections not yet handled, each paired with its remote id, which may be null;
   * nothing removes duplicates.
   */
  private final LinkedList<Pair<C, String>> myWaitingConnections = new LinkedList<Pair<C, String>>();
  /**
   * Descriptor of the last stopped session's tab, passed to startSessionAndShowTab as its content
   * descriptor argument; it starts null and is only replaced by a non-null value.
   */
  private RunContentDescriptor myRunContentDescriptor;

  public PhpDebugExternalConnectionsProjectManager(@NotNull Project project) {
    // Registering with the project makes project disposal call dispose, which detaches any
    // connections still waiting.
    Disposer.register(project, this);
    myProject = project;
    myAlarm = new Alarm(Alarm.ThreadToUse.SHARED_THREAD, myProject);
    // Accepter start and stop events drive the polling loop; the bus connection lives as long as
    // the project.
    myProject.getMessageBus().connect(myProject).subscribe(PhpDebugExternalConnectionsAccepter.StateChangedListener.TOPIC, new PhpDebugExternalConnectionsAccepter.StateChangedListener() {
      @Override
      public void stateChanged() {
        accepterStateChanged();
      }
    });
  }

  /**
   * Only enqueues; nothing is handled until an alarm tick in operate finds a free slot, so a
   * connection added while disabled waits until the accepter starts.
   */
  public final void scheduleConnection(@NotNull C connection, @Nullable String id) {
    synchronized (myLock) {
      myWaitingConnections.addLast(Pair.create(connection, id));
    }
  }

  @Override
  public final void dispose() {
    detachConnections();
  }

  private boolean isEnabled() {
    synchronized (myLock) {
      return myEnabled;
    }
  }

  /**
   * True means "at capacity", not "has a connection": with a maximum of 1 and one operating
   * connection it returns true and waiters stay queued. The setting is read outside the lock; Java
   * monitors are reentrant, so calling this from inside operate's synchronized block does not
   * deadlock.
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

  /**
   * A connection missing from the set, for example one freed twice, makes the assertion fail
   * through LOG.
   */
  private void setDisconnected(@NotNull C connection) {
    synchronized (myLock) {
      LOG.assertTrue(myOperatingConnections.remove(connection));
    }
  }

  /**
   * The accepter state is read before taking the lock; disabling detaches only waiting connections
   * and leaves running sessions alone.
   */
  private void accepterStateChanged() {
    PhpDebugExternalConnectionsAccepter accepter = PhpDebugExternalConnectionsAccepter.getInstance(myProject);
    synchronized (myLock) {
      myEnabled = accepter.isStarted();
      if (myEnabled) {
        scheduleOperate();
      } else {
        detachConnections();
      }
    }
  }

  /**
   * Shared by dispose and accepter shutdown; the operating set is not touched, so those slots are
   * freed only through setDisconnected.
   */
  private void detachConnections() {
    synchronized (myLock) {
      for (Pair<C, String> waiter : myWaitingConnections) {
        waiter.getFirst().startDetach();
      }
      myWaitingConnections.clear();
    }
  }

  private void scheduleOperate() {
    // Cancelling first keeps at most one pending tick, even if the accepter reports "started"
    // several times.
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

  /**
   * Self-perpetuating poll: each enabled tick schedules the next one before doing any work, so
   * polling goes on while at capacity or with an empty queue, and stops once myEnabled is false.
   */
  private void operate() {
    synchronized (myLock) {
      if (!myEnabled) {
        return;
      }
    }
    scheduleOperate();
    Pair<C, String> connection;
    synchronized (myLock) {
      if (isConnected()) {
        return;
      }

      // pollFirst returns null on an empty queue, in which case this tick does nothing else.
      connection = myWaitingConnections.pollFirst();
      if (connection != null) {
        // The slot is claimed under the same lock that checked capacity, so a later tick cannot
        // overshoot the maximum.
        setConnected(connection.getFirst());
      }
    }
    if (connection != null) {
      // Called outside the lock because it calls into PhpDebugUtil and posts work to the UI
      // thread.
      handleConnection(connection.getFirst(), connection.getSecond());
    }
  }


  /**
   * Ends in one of three ways: detached as skipped, detached as the phpinfo helper, or started as
   * a debug session on the UI thread; the first two free the slot at once.
   */
  private void handleConnection(@NotNull final C connection, final @Nullable String remoteId) {
    final String remoteFilePath = connection.getFilePath();
    if (PhpDebugUtil.isUnderSkippedPath(myProject, remoteId, remoteFilePath)) {
      PhpDebugUtil.notifyAboutSkippedFile(myProject, remoteFilePath);
      connection.startDetach();
      setDisconnected(connection);
      return;
    }

   if (PhpDebugUtil.isPhpInfoHelperScript(myProject, remoteId, remoteFilePath)) {
      // Supress helper scripts for phpinfo();
      connection.startDetach();
      setDisconnected(connection);
      return;
    }

    // Runs immediately on the event dispatch thread, otherwise it is queued there; the slot stays
    // held until the session stops or the ExecutionException path frees it.
    UIUtil.invokeLaterIfNeeded(new Runnable() {
      @Override
      public void run() {
        try {
          if (myProject.isDisposed()) {
            // Routed through the catch below so a disposed project still detaches the connection
            // and frees its slot.
            throw new ExecutionException("project is already disposed");
          }

          // The tab is titled with the last path segment: "/var/www/index.php" gives "index.php".
          String tabTitle = PathUtil.getFileName(remoteFilePath);
          XDebugSession debugSession = XDebuggerManager.getInstance(myProject).startSessionAndShowTab(tabTitle,
                                                                                                     myRunContentDescriptor,
                                                                                                     true,
                                                                                                     new XDebugProcessStarter() {
                                                                                                       @NotNull
                                                                                                       @Override
                                                                                                       public XDebugProcess start(@NotNull final XDebugSession session) throws ExecutionException {
                                                                                                         // The listener is attached before the process
                                                                                                         // exists; on stop it keeps the tab's descriptor for
                                                                                                         // the next session and releases this connection's
                                                                                                         // slot.
                                                                                                         session.addSessionListener(new XDebugSessionAdapter() {
                                                                                                           @Override
                                                                                                           public void sessionStopped() {
                                                                                                             PhpDebugProcess<C>  debugProcess = (PhpDebugProcess<C>)session.getDebugProcess();
                                                                                                             final RunContentDescriptor runContentDescriptor = debugProcess.getRunContentDescriptor();
                                                                                                             if (runContentDescriptor != null) {
                                                                                                               myRunContentDescriptor = runContentDescriptor;
                                                                                                             }
                                                                                                             setDisconnected(connection);
                                                                                                           }
                                                                                                         });
                                                                                                         // The subclass's driver decides which debugger
                                                                                                         // protocol the new process speaks.
                                                                                                         return PhpDebugProcessFactory.forExternalConnection(session, remoteId, getDriver());
                                                                                                       }
                                                                                                     });
          PhpDebugProcess<C> debugProcess = (PhpDebugProcess<C>)debugSession.getDebugProcess();
          // The connection is handed over only after the session and tab exist.
          debugProcess.connect(connection);
        } catch (ExecutionException e) {
          connection.startDetach();
          setDisconnected(connection);
        }
      }
    });
  }

  /**
   * Supplies the protocol driver for every session this manager starts.
   */
  protected abstract PhpDebugDriver<C> getDriver();
}
