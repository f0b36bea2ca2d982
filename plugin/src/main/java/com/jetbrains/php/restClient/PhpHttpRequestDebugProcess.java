package com.jetbrains.php.restClient;

import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebugSessionListener;
import com.jetbrains.php.debug.common.PhpDebugDriver;
import com.jetbrains.php.debug.common.PhpDebugStrategy;
import com.jetbrains.php.debug.common.PhpIdeDebugProcess;
import com.jetbrains.php.debug.connection.PhpDebugConnection;
import com.jetbrains.php.debug.connection.PhpDebugConnectionManager;
import com.jetbrains.php.debug.connection.PhpDebugPathExtractor;

import org.jetbrains.annotations.NotNull;

/**
 * Debug process of one HTTP client request: waits for the connection that the request's session cookie brings in, and
 * warns when the session stops without one.
 */
public class PhpHttpRequestDebugProcess<S extends PhpDebugConnection> extends PhpIdeDebugProcess<S> {
  private final PhpDebugPathExtractor myPathExtractor;

  public PhpHttpRequestDebugProcess(@NotNull XDebugSession session,
                                    @NotNull String sessionId,
                                    @NotNull PhpDebugConnectionManager<S> connectionsManager,
                                    @NotNull PhpDebugDriver<S> driver,
                                    @NotNull PhpDebugStrategy strategy,
                                    @NotNull PhpDebugPathExtractor pathExtractor,
                                    @NotNull String debuggerId) {
    super(session, sessionId, connectionsManager, driver, strategy, null);
    myPathExtractor = pathExtractor;
    session.addSessionListener(new XDebugSessionListener() {
      @Override
      public void sessionStopped() {
        connectionsManager.checkTouched(session.getProject(), debuggerId);
      }
    });
  }

  /** The remote path of a file the debugger names by URL. */
  @NotNull
  public String extractPath(@NotNull String remoteFileUrl) {
    return myPathExtractor.extractPath(remoteFileUrl);
  }
}
