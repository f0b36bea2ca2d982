/*
 * Handles Zend Debugger sessions that the debugger starts itself, on behalf of the generic
 * external-connection handler. When the connection's configuration asks for profiling, a one-shot
 * listener waits for the disconnect. It then builds a profiler model on a pooled thread and opens
 * it as a snapshot. In every case the connection is then passed to the project's Zend connection
 * manager for scheduling.
 */
package com.jetbrains.php.debug.zend.connection;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.util.PathUtil;
import com.jetbrains.php.debug.connection.ConnectionListener;
import com.jetbrains.php.debug.connection.ConnectionStatus;
import com.jetbrains.php.debug.connection.PhpDebugExternalConnectionHandler;
import com.jetbrains.php.profiler.ProfilerUtil;
import com.jetbrains.php.profiler.model.ProfilerModel;
import com.jetbrains.php.profiler.zend.ZendDebuggerProfilerModelBuilder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ZendDebuggerExternalConnectionHandler extends PhpDebugExternalConnectionHandler<ZendDebuggerConnection> {
  public ZendDebuggerExternalConnectionHandler(@NotNull final ZendDebuggerConnection connection,
                                               @NotNull ZendDebuggerServer debugServer) {
    super(connection, debugServer);
  }

  @NotNull
  @Override
  protected String getDebuggerId() {
    return "php.debugger.ZendDebugger";
  }

  /**
   * The profiling listener is attached before the connection is handed to the scheduler below, and
   * only when the configuration enables the profiler.
   */
  @Override
  protected void handleConnection(@NotNull final ZendDebuggerConnection connection,
                                  @NotNull final Project project,
                                  @Nullable final String serverName) {
    if (connection.getConfiguration().isStartProfiler()) {
      connection.addListener(new ConnectionListener<ZendDebuggerConnection>() {
        @Override
        public void statusChanged(@NotNull final ZendDebuggerConnection connection, @NotNull final ConnectionStatus status) {
          if (status == ConnectionStatus.DISCONNECTED) {
            // The listener unregisters itself on the first DISCONNECTED status, so at most one
            // snapshot is built per connection.
            connection.removeListener(this);

            // Building the profiler model can be heavy, so it runs on a pooled application thread
            // rather than on the thread that reports the status change.
            ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
              @Override
              public void run() {
                final ZendDebuggerConnection.ProfilerData profilerData = connection.getProfilerData();
                // If the connection gathered no profiler data, nothing is opened.
                if (profilerData != null) {
                  final ZendDebuggerProfilerModelBuilder modelBuilder = new ZendDebuggerProfilerModelBuilder(profilerData);
                  final ProfilerModel profilerModel = modelBuilder.build();
                  // The snapshot is named after the script's bare file name, for example
                  // "/var/www/index.php" becomes "index.php".
                  final String fileName = PathUtil.getFileName(profilerData.getProfilerInfoResponse().getScriptFilePath());

                  ProfilerUtil.openProfilerSnapshot(project, fileName, profilerModel);
                }
              }
            });
          }
        }
      });
    }

    // This runs whether or not profiling is on, passing the possibly null server name along.
    ZendDebuggerExternalConnectionsProjectManager.getInstance(project).scheduleConnection(connection, serverName);
  }
}
