/*
 * Represents one service of a compose application as a child runtime of its
 * ComposeApplicationRuntime. Scaling, starting and stopping build compose up, start or stop
 * commands limited to this service. They are passed to the parent's executeCli, so they use the
 * parent's files, working directory and environment. The parent is set at construction and kept.
 * Navigation goes from the parent's compose file to this service's entry in it.
 */
package com.intellij.docker.runtimes;

import com.intellij.docker.DockerCloudType;
import com.intellij.docker.compose.ComposeNavigatableHelper;
import com.intellij.docker.compose.cli.DockerComposeCliUtil;
import com.intellij.docker.compose.cli.DockerComposeStartCliBuilder;
import com.intellij.docker.compose.cli.DockerComposeStopCliBuilder;
import com.intellij.docker.compose.cli.DockerComposeUpCliBuilder;
import com.intellij.docker.remote.run.runtime.RemoteDockerRuntime;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.remoteServer.runtime.deployment.DeploymentStatus;
import com.intellij.remoteServer.util.CloudNotifier;
import com.intellij.remoteServer.util.ServerRuntimeException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposeServiceRuntime extends DockerApplicationRuntime {
  private final DeploymentStatus myStatus;
  private final String myServiceName;

  public ComposeServiceRuntime(@NotNull ComposeApplicationRuntime parentRuntime, @NotNull String serviceName) {
    // The display name joins the parent's application name and the service name with a colon, e.g.
    // application "app" and service "web" give "app:web".
    this(parentRuntime, serviceName, parentRuntime.getApplicationName() + ":" + serviceName);
  }

  protected ComposeServiceRuntime(@NotNull ComposeApplicationRuntime parentRuntime, @NotNull String serviceName, @NotNull String displayName) {
    super(parentRuntime.getTaskExecutor(), parentRuntime.getAgentTaskExecutor(), displayName, parentRuntime);
    myServiceName = serviceName;
    // The status object is built once from the Docker icon and the service name, and this class
    // never replaces it.
    myStatus = new DeploymentStatus(DockerCloudType.getInstance().getIcon(), serviceName, false);
  }

  @Override
  @Nullable
  public DeploymentStatus getStatus() {
    return myStatus;
  }

  @Override
  public void setParent(DockerApplicationRuntime parent) {
    // Reparenting is refused: only the current parent passes the assertion, and with assertions
    // disabled the call does nothing.
    assert parent == getParent() : "Can't change parent : current: " + getParent() + ", requested: " + parent;
  }

  @NotNull
  public final String getServiceName() {
    return myServiceName;
  }

  @Override
  @NotNull
  public ComposeApplicationRuntime getParent() {
    // The constructor hands a ComposeApplicationRuntime to the superclass and setParent never
    // changes it, so the cast holds.
    ComposeApplicationRuntime parent = (ComposeApplicationRuntime)super.getParent();
    assert parent != null;
    return parent;
  }

  @NotNull
  private RemoteDockerRuntime requireRuntimeHelper() throws ServerRuntimeException {
    ComposeApplicationRuntime parent = getParent();
    RemoteDockerRuntime helper = parent.getRuntimeHelper();
    // A null helper is turned into an exception naming the compose project, so the command
    // builders never receive null.
    if (helper == null) {
      throw new ServerRuntimeException("Can't find configuration for compose project `" + parent.getComposeProjectName() + "`");
    }
    return helper;
  }

  public void scaleService(int number) throws ServerRuntimeException {
    // Negative counts are clamped, e.g. -3 scales the service to 0 containers.
    number = Math.max(number, 0);
    ComposeApplicationRuntime parent = getParent();
    // Up is limited to this one service, so scaling it does not recreate the other services in the
    // files.
    DockerComposeUpCliBuilder upCommand = DockerComposeCliUtil
      .buildUpCommand(requireRuntimeHelper())
      .withFiles(parent.getComposeFilePaths())
      .withDetached(true)
      .withServices(myServiceName)
      .withServiceScaled(myServiceName, number);

    // The future from executeCli is not kept, so this method returns before compose finishes and a
    // nonzero exit does not reach the caller.
    parent.executeCli(upCommand);
  }

  public void startService() throws ServerRuntimeException {
    ComposeApplicationRuntime parent = getParent();
    DockerComposeStartCliBuilder startCommand = DockerComposeCliUtil.buildStartCommand(requireRuntimeHelper())
      .withFiles(parent.getComposeFilePaths())
      .withServices(myServiceName);

    parent.executeCli(startCommand);
  }

  public void stopService() throws ServerRuntimeException {
    ComposeApplicationRuntime parent = getParent();
    DockerComposeStopCliBuilder stopCommand = DockerComposeCliUtil.buildStopCommand(requireRuntimeHelper())
      .withFiles(parent.getComposeFilePaths())
      .withServices(myServiceName);
    parent.executeCli(stopCommand);
  }

  @Nullable
  @Override
  public Navigatable computeNavigatable(@NotNull Project project) {
    OpenFileDescriptor openComposeFile = getParent().computeNavigatable(project);
    ComposeNavigatableHelper helper = ComposeNavigatableHelper.getInstance();
    // Without the parent's compose file or a navigation helper, the result is the compose file
    // descriptor itself, which may be null.
    if (openComposeFile == null || helper == null) {
      return openComposeFile;
    }
    PsiFile psiFile = PsiManager.getInstance(project).findFile(openComposeFile.getFile());
    // When the file has no PSI the result is null, not the file descriptor.
    return psiFile == null ? null : helper.findNavigatableComposeService(psiFile, getServiceName());
  }

  @Override
  public CloudNotifier getCloudNotifier() {
    return ComposeApplicationRuntime.COMPOSE_NOTIFIER;
  }
}
