/*
 * Base for the runtime of one compose project as a whole: it supplies one fixed status, a shared
 * notifier and a registry of per-service runtimes. Subclasses provide the project name, the
 * compose files, the runtime helper and CLI execution. The first compose file counts as the main
 * one: it is the navigation target, and its parent folder is the project folder. Service runtimes
 * are created on demand by findOrCreateService, which reuses an existing entry with the same name
 * and otherwise registers a new one through addServiceRuntime.
 */
package com.intellij.docker.runtimes;

import com.intellij.docker.compose.cli.AbstractDockerComposeCmdCliBuilder;
import com.intellij.docker.remote.run.runtime.RemoteDockerRuntime;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.remoteServer.runtime.ServerTaskExecutor;
import com.intellij.remoteServer.runtime.deployment.DeploymentStatus;
import com.intellij.remoteServer.util.AgentTaskExecutor;
import com.intellij.remoteServer.util.CloudNotifier;
import com.intellij.remoteServer.util.ServerRuntimeException;
import com.intellij.util.containers.ContainerUtil;

import icons.DockerIcons;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ComposeApplicationRuntime extends DockerApplicationRuntime {
  /**
   * One notifier instance is shared by every compose runtime.
   */
  public static final CloudNotifier COMPOSE_NOTIFIER = new CloudNotifier("docker-compose");

  private final List<ComposeServiceRuntime> myServiceRuntimes = new ArrayList<>();
  /**
   * An unmodifiable view over myServiceRuntimes, so callers see services added later but cannot
   * add or remove any themselves.
   */
  private final List<ComposeServiceRuntime> myServiceRuntimesRO = Collections.unmodifiableList(myServiceRuntimes);
  /**
   * Built once, so getStatus returns this same instance on every call.
   */
  private final DeploymentStatus myStatus = new DeploymentStatus(DockerIcons.ContainersList_2, "", false);

  public ComposeApplicationRuntime(ServerTaskExecutor asyncTasksExecutor,
                                   AgentTaskExecutor agentAsyncTasksExecutor,
                                   @NotNull String applicationName) {
    super(asyncTasksExecutor, agentAsyncTasksExecutor, applicationName, null);
  }


  /**
   * Custom status which can be used in UI.
   */
  @Override
  @Nullable
  public DeploymentStatus getStatus() {
    return myStatus;
  }

  /**
   * @return compose project name
   */
  public abstract @NotNull String getComposeProjectName();

  @Override
  public CloudNotifier getCloudNotifier() {
    return COMPOSE_NOTIFIER;
  }

  @Deprecated
  protected final List<ComposeServiceRuntime> getServiceRuntimes() {
    return myServiceRuntimesRO;
  }

  protected abstract @Nullable RemoteDockerRuntime getRuntimeHelper() throws ServerRuntimeException;

  /**
   * Turns a null helper into a ServerRuntimeException that names the compose project, so callers
   * never have to check for null.
   */
  public final @NotNull RemoteDockerRuntime requireRuntimeHelper() throws ServerRuntimeException {
    RemoteDockerRuntime result = getRuntimeHelper();
    if (result == null) {
      throw new ServerRuntimeException("Can't find configuration for compose project `" + getComposeProjectName() + "`" );
    }
    return result;
  }

  /**
   * @return async task
   */
  public abstract @NotNull CompletableFuture<Void> executeCli(@NotNull AbstractDockerComposeCmdCliBuilder<?> cli) throws ServerRuntimeException;

  protected abstract @NotNull List<File> getComposeFiles();

  /**
   * @return descriptor of the main compose file, or null if there is none
   */
  @Override
  @Nullable
  public OpenFileDescriptor computeNavigatable(@NotNull Project project) {
    List<File> composeFiles = getComposeFiles();
    // With no compose files there is nothing to open, so no navigation target is returned.
    if (composeFiles.isEmpty()) return null;
    File mainFile = composeFiles.get(0);

    // If the main file is not known to the local virtual file system the result is null, and no
    // descriptor is made; otherwise the descriptor opens the file at offset 0.
    VirtualFile virtualFile = LocalFileSystem.getInstance().findFileByIoFile(mainFile);
    return virtualFile == null ? null : new OpenFileDescriptor(project, virtualFile, 0);
  }

  /**
   * @return paths of the compose files
   */
  public final @NotNull List<Path> getComposeFilePaths() {
    return ContainerUtil.map(getComposeFiles(), File::toPath);
  }

  /**
   * @return folder of the main compose file, or null if there are no compose files
   */
  public @Nullable File getComposeProjectFolder() {
    List<File> allComposes = getComposeFiles();
    // Uses the folder of the first compose file only. getParentFile gives null for a path with no
    // parent part, which also ends up as null here.
    return allComposes.isEmpty() ? null : allComposes.get(0).getParentFile();
  }

  void addServiceRuntime(@NotNull ComposeServiceRuntime service) {
    // Only a service created with this runtime as parent may be registered; the check runs only
    // when Java assertions are enabled.
    assert service.getParent() == this;
    myServiceRuntimes.add(service);
  }

  @NotNull
  ComposeServiceRuntime findOrCreateService(@NotNull String serviceName) {
    // A linear, case-sensitive search by service name. A new runtime is created and registered
    // only when the search finds nothing, so repeated calls with the same name return the same
    // instance.
    for (ComposeServiceRuntime serviceRuntime : getServiceRuntimes()) {
      if (serviceName.equals(serviceRuntime.getServiceName())) {
        return serviceRuntime;
      }
    }
    final ComposeServiceRuntime serviceRuntime = new ComposeServiceRuntime(this, serviceName);
    addServiceRuntime(serviceRuntime);
    return serviceRuntime;
  }
}
