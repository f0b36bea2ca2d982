/*
 * Collects incoming debug connections in a lock-guarded first-in, first-out queue and records in a
 * volatile flag whether any connection ever arrived. handle appends, getCurrentConnection takes
 * from the head, and detachConnections, also run on dispose, starts detaching every queued
 * connection and empties the queue. The checkTouched variants tell the user a connection failed
 * when none has arrived.
 */
package com.jetbrains.php.debug.connection;

import com.intellij.notification.NotificationType;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpCommandLineCommand;
import com.jetbrains.php.debug.PhpDebugExtension;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.util.connection.ConnectionHandler;

import java.util.Deque;
import java.util.LinkedList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDebugConnectionManager<C extends PhpDebugConnection> implements ConnectionHandler<C>, PhpDebugConnectionsManager<C>, Disposable {

  private final Object myLock = new Object();
  /**
   * Guarded by myLock and kept in arrival order.
   */
  private Deque<C> myDebugConnections = new LinkedList<>();


  /**
   * Set by the first handled connection and never reset, so it stays true after the queue empties.
   * Being volatile, it can be read without the lock.
   */
  private volatile boolean isTouched;

  public PhpDebugConnectionManager() {
    isTouched = false;
  }

  @Override
  public void handle(@NotNull C connection) {
    // Set before taking the lock, so it can read true just before the connection is queued.
    isTouched = true;

    synchronized (myLock) {
      myDebugConnections.addLast(connection);
    }
  }

  @Override
  public void dispose() {
    detachConnections();
  }

  public void detachConnections() {
    synchronized (myLock) {
      for (C debugConnection : myDebugConnections) {
        debugConnection.startDetach();
      }
      // Runs after startDetach was called on each connection under the same lock, so no new
      // connection slips in between.
      myDebugConnections.clear();
    }
  }

  @Nullable
  public C getCurrentConnection() {
    synchronized (myLock) {
      // Removes the head rather than peeking, so each connection is handed out once; null when the
      // queue is empty.
      return myDebugConnections.pollFirst();
    }
  }

  public boolean isTouched() {
    return isTouched;
  }



  /**
   * Show warning about failed connection
   */
  public void checkTouched(@NotNull final Project project, @NotNull final String debuggerId) {
    if (!isTouched()) {
      // Runs at once if already on the UI thread, otherwise later on it.
      UIUtil.invokeLaterIfNeeded(new Runnable() {
        @Override
        public void run() {
          String debuggerName = PhpDebugUtil.getDebuggerNameById(debuggerId);
          String errorMessage = PhpBundle.message("debug.validation.connection.was.not.established", debuggerName);
          PhpDebugUtil.NOTIFICATION_GROUP.createNotification(errorMessage, NotificationType.ERROR).notify(project);
        }
      });
    }
  }

  /** After a CLI debug run: warns when the script never connected back from the given interpreter. */
  public void checkTouchedCli(@NotNull final Project project, @NotNull final String interpreterName) {
    if (!isTouched()) {
      UIUtil.invokeLaterIfNeeded(() -> {
        String errorMessage = PhpBundle.message("debug.validation.cli.connection.was.not.established", interpreterName);
        PhpDebugUtil.NOTIFICATION_GROUP.createNotification(errorMessage, NotificationType.ERROR).notify(project);
      });
    }
  }

  public void checkTouched(@NotNull Project project,
                           @NotNull PhpCommandLineCommand commandLine,
                           @NotNull PhpDebugExtension configuration) {
    if (!isTouched()) {
      // PhpDebugUtil builds and shows the message from the command line and configuration.
      PhpDebugUtil.showFailsToConnectMessage(project, commandLine, configuration);
    }
  }
}
