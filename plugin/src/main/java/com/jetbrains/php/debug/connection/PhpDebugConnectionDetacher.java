/*
 * Ties a subclass's detach logic to a connection's status. Once the connection reports CONNECTED,
 * it initializes the connection and then calls start; on DISCONNECTED it stops listening. Callers
 * construct it and then call init, which registers the listener and handlers before re-announcing
 * the current status, so a connection that is already connected is still handled.
 */
package com.jetbrains.php.debug.connection;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Disposer;
import com.jetbrains.php.debug.common.PhpDebugProcess;

import org.jetbrains.annotations.NotNull;

public abstract class PhpDebugConnectionDetacher<C extends PhpDebugConnection> implements ConnectionListener<C> {

  @NotNull private final C myConnection;

  public PhpDebugConnectionDetacher(@NotNull final C connection) {
    // Registering under the application disposes the connection at application shutdown if nothing
    // disposes it earlier.
    Disposer.register(ApplicationManager.getApplication(), connection);
    myConnection = connection;
  }

  public void init() {
    getConnection().addListener(this);
    registerHandlers();
    // Must follow addListener so this detacher receives the current status.
    getConnection().updateStatus();
  }

  @NotNull
  public final C getConnection() {
    return myConnection;
  }

  protected abstract void registerHandlers();

  @Override
  public final void statusChanged(@NotNull final C connection, @NotNull final ConnectionStatus status) {
    switch (status) {
      case CONNECTED:
        getConnection().logEvent("Start detaching");
        getConnection().initializeConnection(new PhpDebugProcess.InitializeCallback() {
          @Override
          public void initialized() {
            start();
          }

          @Override
          public void errorOccurred(@NotNull final String errorTitle, @NotNull final String errorMessage) {
            // On initialization failure the connection's reading and writing are stopped and start
            // is never called.
            getConnection().stop();
          }
        });
        break;
      case DISCONNECTED:
        myConnection.removeListener(this);
        getConnection().logEvent("Stop detaching");
    }
  }

  protected abstract void start();

}
