package com.jetbrains.php.util.connection;

import com.intellij.execution.ExecutionException;
import com.jetbrains.php.debug.connection.PhpDebugServer;

import org.jetbrains.annotations.NotNull;

/**
 * A started debug server as the callers that wait for incoming debugger connections see it: session handlers are
 * registered under a fresh session id and released by that id.
 */
public class PhpIncomingDebugConnectionServer {
  private final PhpDebugServer<?> myServer;

  public PhpIncomingDebugConnectionServer(@NotNull PhpDebugServer<?> server) {
    myServer = server;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  @NotNull
  public Registration registerSessionHandler(boolean permanent, @NotNull ConnectionHandler<?> handler) throws ExecutionException {
    return new Registration(((PhpDebugServer)myServer).registerSessionHandler(permanent, (ConnectionHandler)handler));
  }

  public void unregisterSessionHandler(@NotNull String sessionId) {
    myServer.unregisterSessionHandler(sessionId);
  }

  /** Told once the server listens for incoming connections. */
  public interface InitCallback {
    void initialized();
  }

  /** The handler registered under its session id. */
  public static final class Registration {
    private final String mySessionId;

    Registration(@NotNull String sessionId) {
      mySessionId = sessionId;
    }

    @NotNull
    public String getSessionId() {
      return mySessionId;
    }
  }
}
