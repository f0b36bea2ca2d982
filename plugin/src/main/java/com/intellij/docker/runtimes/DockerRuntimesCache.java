/*
 * Maps the flat array of applications reported by the Docker agent onto a tree of
 * DockerApplicationRuntime nodes and keeps those nodes across refreshes. refreshStructure turns
 * each agent application into a leaf through mapAgentApplication. That method reuses the runtime
 * stored for the application name, attaches the latest details and picks the parent: the images
 * group, the containers group, or a compose service found through container labels. A compose
 * project resolves to a registered compose deployment when one matches its name, and otherwise to
 * an external compose runtime created on demand.
 */
package com.intellij.docker.runtimes;

import com.intellij.docker.agent.DockerAgentApplication;
import com.intellij.remoteServer.runtime.ServerTaskExecutor;
import com.intellij.remoteServer.runtime.deployment.DeploymentRuntime;
import com.intellij.remoteServer.util.AgentTaskExecutor;
import com.intellij.remoteServer.util.CloudApplicationRuntime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DockerRuntimesCache {
  private final ServerTaskExecutor myTaskExecutor;
  private final AgentTaskExecutor myAgentTaskExecutor;

  private final DockerApplicationRuntime myContainersGroup;
  private final DockerApplicationRuntime myImagesGroup;

  /**
   * Filled only through registerComposeDeployment, keyed by deployment name rather than compose
   * project name.
   */
  private final Map<String, ComposeDeploymentRuntime> myComposeDeploymentRuntimes = new HashMap<>();
  /**
   * One external runtime per compose project name that has no registered deployment.
   */
  private final Map<String, ComposeExternalRuntime> myExternalComposeApps = new HashMap<>();
  /**
   * Keeps one runtime per application name, so the same object is updated on each refresh instead
   * of being replaced.
   */
  private final Map<String, DockerApplicationRuntime> myApplicationName2Runtime = new HashMap<>();
  private final Map<String, String> myContainerId2Name = new HashMap<>();

  public DockerRuntimesCache(@NotNull ServerTaskExecutor taskExecutor, @NotNull AgentTaskExecutor agentTaskExecutor) {
    myTaskExecutor = taskExecutor;
    myAgentTaskExecutor = agentTaskExecutor;
    myContainersGroup = new DockerGroupRuntime.ContainersGroup(myTaskExecutor, myAgentTaskExecutor);
    myImagesGroup = new DockerGroupRuntime.ImagesGroup(myTaskExecutor, myAgentTaskExecutor);
  }

  @NotNull
  @Deprecated
  public DockerApplicationRuntime getImageNotContainerGroupRuntime(boolean imageNotContainer) {
    return imageNotContainer ? myImagesGroup : myContainersGroup;
  }

  @Nullable
  @Deprecated
  public String findContainerName(@Nullable String containerId) {
    return containerId == null ? null : myContainerId2Name.get(containerId);
  }

  /**
   * Returns the ancestors before the leaves: the two groups first, then other ancestors in
   * discovery order, then leaves in input order. For example, leaf L1 with parents A and then B,
   * and leaf L2 with parent A, give [containers, images, A, B, L1, L2].
   */
  @NotNull
  public List<CloudApplicationRuntime> refreshStructure(@NotNull DockerAgentApplication[] agentApps) {
    List<DockerApplicationRuntime> leafs = new ArrayList<>(agentApps.length);
    for (DockerAgentApplication nextAgentApp : agentApps) {
      leafs.add(mapAgentApplication(nextAgentApp));
    }

    LinkedHashSet<DockerApplicationRuntime> parents = new LinkedHashSet<>();
    parents.add(myContainersGroup);
    parents.add(myImagesGroup);

    // walk up from each leaf, stopping at the first ancestor already collected
    for (DockerApplicationRuntime nextLeaf : leafs) {
      DeploymentRuntime parent = nextLeaf.getParent();
      // The walk ends at a null parent or at one that is not a DockerApplicationRuntime.
      while (parent instanceof DockerApplicationRuntime) {
        boolean unknownParent = parents.add((DockerApplicationRuntime)parent);
        // An ancestor already in the set had its own ancestors collected when it was added, so
        // climbing further would only repeat work.
        if (!unknownParent) {
          break;
        }
        parent = parent.getParent();
      }
    }

    List<CloudApplicationRuntime> result = new ArrayList<>(leafs.size() + parents.size());
    result.addAll(parents);
    result.addAll(leafs);
    return result;
  }

  @Deprecated
  public void registerComposeDeployment(@NotNull String deploymentName, @NotNull ComposeDeploymentRuntime localComposeDeployment) {
    myComposeDeploymentRuntimes.put(deploymentName, localComposeDeployment);
  }

  @NotNull
  private DockerApplicationRuntime mapAgentApplication(@NotNull DockerAgentApplication application) {
    myContainerId2Name.put(application.getContainerId(), application.getContainerName());
    // Runtimes are created with a null parent; the parent is chosen below on every refresh, so a
    // node can move, for example from the containers group to a compose service.
    DockerApplicationRuntime result = myApplicationName2Runtime.computeIfAbsent(application.getName(), this::newApplicationRuntime);
    result.setApplication(application);

    DockerApplicationRuntime parent;
    // No container id means the agent reported an image.
    if (application.getContainerId() == null) {
      parent = myImagesGroup;
    }
    else {
      final DockerApplicationRuntime composeService = findComposeService(application);
      parent = composeService == null ? myContainersGroup : composeService;
    }

    result.setParent(parent);
    return result;
  }

  @Nullable
  private DockerApplicationRuntime findComposeService(@NotNull DockerAgentApplication agentApp) {
    Map<String, String> containerLabels = agentApp.getContainerLabels();
    if (containerLabels == null) return null;

    String composeService = containerLabels.get("com.docker.compose.service");
    String composeProject = containerLabels.get("com.docker.compose.project");
    // Both compose labels are needed; a container with only one of them stays under the containers
    // group.
    if (composeProject == null || composeService == null) return null;

    ComposeApplicationRuntime composeRuntime = findOrCreateComposeApplicationRuntime(composeProject);
    return composeRuntime.findOrCreateService(composeService);
  }

  @NotNull
  private ComposeApplicationRuntime findOrCreateComposeApplicationRuntime(@NotNull String composeProject) {
    // Registered deployments take precedence over external runtimes. The scan is linear because
    // the map is keyed by deployment name, not by project name.
    for (ComposeDeploymentRuntime next : myComposeDeploymentRuntimes.values()) {
      if (composeProject.equals(next.getComposeProjectName())) return next;
    }

    // Created on the first lookup of a project and reused on later refreshes.
    return myExternalComposeApps.computeIfAbsent(composeProject, this::newComposeExternalApplicationRuntime);
  }

  @NotNull
  private DockerApplicationRuntime newApplicationRuntime(String applicationName) {
    return new DockerApplicationRuntime(myTaskExecutor, myAgentTaskExecutor, applicationName, null);
  }

  @NotNull
  private ComposeExternalRuntime newComposeExternalApplicationRuntime(String composeProject) {
    return new ComposeExternalRuntime(myTaskExecutor, myAgentTaskExecutor, composeProject);
  }
}
