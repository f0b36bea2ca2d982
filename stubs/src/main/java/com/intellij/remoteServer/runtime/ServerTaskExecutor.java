// Stand-in for the IDE platform's ServerTaskExecutor: runs a remote server's work off the caller's
// thread (here: as the implementation chooses; a lambda runs it at once).
package com.intellij.remoteServer.runtime;

import com.intellij.util.ThrowableRunnable;
import org.jetbrains.annotations.NotNull;

public interface ServerTaskExecutor {
  void submit(@NotNull Runnable command);

  /** Runs the task; what it throws goes to the callback. */
  default void submit(@NotNull ThrowableRunnable<?> command, @NotNull RemoteOperationCallback callback) {
    submit(() -> {
      try {
        command.run();
      }
      catch (Throwable e) {
        callback.errorOccurred(e.getMessage() == null ? e.toString() : e.getMessage());
      }
    });
  }
}
