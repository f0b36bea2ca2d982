// Stand-in for the IDE platform's ServerTaskExecutor: runs a remote server's work off the caller's
// thread (here: on the caller's thread, in order).
package com.intellij.remoteServer.runtime;

import org.jetbrains.annotations.NotNull;

public interface ServerTaskExecutor {
  void submit(@NotNull Runnable command);
}
