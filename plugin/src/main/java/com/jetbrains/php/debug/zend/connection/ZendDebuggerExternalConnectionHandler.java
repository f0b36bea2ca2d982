/*
 * Decides whether an incoming Zend Debugger connection is accepted for a project, and hands
 * accepted connections to the project's connection manager for scheduling. Z-Ray system requests
 * are rejected when the project's debug settings ask to ignore them. When the connection's
 * configuration asks for profiling, a one-shot status listener waits for the disconnect. It then
 * builds a profiler model from the collected data and opens it as a snapshot named after the
 * profiled script.
 */
package com.jetbrains.php.debug.zend.connection;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.util.PathUtil;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;
import com.jetbrains.php.debug.connection.ConnectionListener;
import com.jetbrains.php.debug.connection.ConnectionStatus;
import com.jetbrains.php.debug.connection.PhpDebugExternalConnectionHandler;
import com.jetbrains.php.profiler.ProfilerUtil;
import com.jetbrains.php.profiler.model.ProfilerModel;
import com.jetbrains.php.profiler.zend.ZendDebuggerProfilerModelBuilder;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ZendDebuggerExternalConnectionHandler extends PhpDebugExternalConnectionHandler<ZendDebuggerConnection> {
  private static final String ZRAY_GUI_INDEX = "gui/public/index.php";
  private static final String ZEND_SERVER_Z_RAY = "/ZendServer/Z-Ray";

  public ZendDebuggerExternalConnectionHandler(@NotNull ZendDebuggerConnection connection, @NotNull ZendDebuggerServer debugServer) {
    super(connection, "php.debugger.ZendDebugger", debugServer);
  }

  @Override
  protected boolean canAcceptConnection(@NotNull Project project, @NotNull String requestUri, @NotNull String remoteFilePath) {
    PhpProjectDebugConfiguration.State configurationState = PhpProjectDebugConfiguration.getInstance(project).getState();
    // A missing configuration state counts as "ignore", so Z-Ray system requests are filtered by
    // default.
    boolean ignoreZRaySystemRequests = configurationState == null || configurationState.isZendDebuggerIgnoreZRaySystemRequests();
    return !(ignoreZRaySystemRequests && isZRaySystemRequest(requestUri, remoteFilePath));
  }

  private static boolean isZRaySystemRequest(@NotNull String requestUri, @NotNull String remoteFilePath) {
    // Backslashes in the remote path are normalised first, so a URI "/ZendServer/Z-Ray/x" with
    // path "C:\zs\gui\public\index.php" matches and the connection is refused.
    return requestUri.startsWith(ZEND_SERVER_Z_RAY) && FileUtil.toSystemIndependentName(remoteFilePath).endsWith(ZRAY_GUI_INDEX);
  }

  @NotNull
  @Override
  protected String extractPath(@NotNull String remoteFilePath) {
    return PhpPathMapper.urlToPath(remoteFilePath);
  }

  @Override
  protected void handleConnection(@NotNull final ZendDebuggerConnection connection, @NotNull final Project project,
                                  @Nullable String serverName) {
    // The profiler listener must be registered before scheduling below, so the later disconnect is
    // not missed.
    if (connection.getConfiguration().isStartProfiler()) {
      connection.addListener(new ConnectionListener<ZendDebuggerConnection>() {
        @Override
        public void statusChanged(@NotNull ZendDebuggerConnection connection, @NotNull ConnectionStatus status) {
          if (status == ConnectionStatus.DISCONNECTED) {
            // Removing itself makes the snapshot open at most once per connection.
            connection.removeListener(this);
            // Building the model runs on a pooled thread, away from the thread that reports the
            // status change.
            ApplicationManager.getApplication()
              .executeOnPooledThread(() -> {
                ZendDebuggerConnection.ProfilerData profilerData = connection.getProfilerData();
                // No profiler data means no snapshot is opened.
                if (profilerData != null) {
                  ZendDebuggerProfilerModelBuilder modelBuilder = new ZendDebuggerProfilerModelBuilder(profilerData);
                  ProfilerModel model = modelBuilder.build();
                  String name = PathUtil.getFileName(profilerData.getProfilerInfoResponse().getScriptFilePath());
                  ProfilerUtil.openProfilerSnapshot(project, name, model);
                }
              });
          }
        }
      });
    }
    // Scheduling happens whether or not profiling was requested.
    ZendDebuggerExternalConnectionsProjectManager.getInstance(project).scheduleConnection(connection, serverName);
  }
}
