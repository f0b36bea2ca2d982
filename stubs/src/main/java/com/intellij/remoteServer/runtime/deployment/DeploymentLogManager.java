// Stand-in for the IDE platform's DeploymentLogManager: the log tabs of one deployment.
package com.intellij.remoteServer.runtime.deployment;

import com.intellij.remoteServer.runtime.log.LoggingHandler;
import org.jetbrains.annotations.NotNull;

public interface DeploymentLogManager {
  @NotNull LoggingHandler getMainLoggingHandler();
}
