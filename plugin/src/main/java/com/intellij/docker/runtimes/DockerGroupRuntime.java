/*
 * Builds the parentless group nodes, which differ only in their display name, "Containers" or
 * "Images". Each node reports the same status object for its whole life, so its icon and text
 * never change with what the group holds.
 */
package com.intellij.docker.runtimes;

import com.intellij.remoteServer.runtime.ServerTaskExecutor;
import com.intellij.remoteServer.runtime.deployment.DeploymentStatus;
import com.intellij.remoteServer.util.AgentTaskExecutor;

import icons.DockerIcons;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A fixed group node at the top of the tree: all containers that belong to no compose project, or
 * all images.
 */
abstract class DockerGroupRuntime extends DockerApplicationRuntime {
  /**
   * Created once per node with the containers-list icon and empty text, and returned as it is by
   * every getStatus call.
   */
  private final DeploymentStatus myStatus = new DeploymentStatus(DockerIcons.ContainersList_2, "", false);

  DockerGroupRuntime(ServerTaskExecutor taskExecutor, AgentTaskExecutor agentTaskExecutor, @NotNull String name) {
    // A null parent leaves the group with no node above it.
    super(taskExecutor, agentTaskExecutor, name, null);
  }

  @Override
  @Nullable
  public DeploymentStatus getStatus() {
    return myStatus;
  }

  static class ContainersGroup extends DockerGroupRuntime {
    ContainersGroup(ServerTaskExecutor taskExecutor, AgentTaskExecutor agentTaskExecutor) {
      super(taskExecutor, agentTaskExecutor, "Containers");
    }
  }

  static class ImagesGroup extends DockerGroupRuntime {
    ImagesGroup(ServerTaskExecutor taskExecutor, AgentTaskExecutor agentTaskExecutor) {
      super(taskExecutor, agentTaskExecutor, "Images");
    }
  }
}
