package com.intellij.docker.runtimes;

import com.intellij.docker.compose.cli.AbstractDockerComposeCmdCliBuilder;
import com.intellij.docker.remote.run.runtime.RemoteDockerRuntime;
import com.intellij.remoteServer.runtime.ServerTaskExecutor;
import com.intellij.remoteServer.util.AgentTaskExecutor;
import com.intellij.remoteServer.util.ServerRuntimeException;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A compose project found on the engine through its containers' labels but not deployed from the
 * IDE: its compose files are unknown, so no compose command can be run for it.
 */
class ComposeExternalRuntime extends ComposeApplicationRuntime {
  private final String myComposeProjectName;

  ComposeExternalRuntime(ServerTaskExecutor taskExecutor, AgentTaskExecutor agentTaskExecutor, @NotNull String composeProjectName) {
    super(taskExecutor, agentTaskExecutor, "Docker-compose: " + composeProjectName);
    myComposeProjectName = composeProjectName;
  }

  @Override
  public @NotNull String getComposeProjectName() {
    return myComposeProjectName;
  }

  @Override
  protected @Nullable RemoteDockerRuntime getRuntimeHelper() {
    return null;
  }

  @Override
  public @NotNull CompletableFuture<Void> executeCli(@NotNull AbstractDockerComposeCmdCliBuilder<?> cli) throws ServerRuntimeException {
    throw new ServerRuntimeException("Compose project `" + myComposeProjectName + "` was not started from the IDE");
  }

  @Override
  protected @NotNull List<File> getComposeFiles() {
    return Collections.emptyList();
  }
}
