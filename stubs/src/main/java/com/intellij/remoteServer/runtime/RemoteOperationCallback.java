// Stand-in for the IDE platform's RemoteOperationCallback: told when a remote-server operation fails.
package com.intellij.remoteServer.runtime;

import org.jetbrains.annotations.NotNull;

public interface RemoteOperationCallback {
  void errorOccurred(@NotNull String errorMessage);
}
