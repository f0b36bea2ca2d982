/*
 * Runs PHP command lines inside Docker containers created from the interpreter's image.
 * getProcessOutput collects the whole output, and the startRemoteProcess paths return a live
 * process. Both paths read Docker credentials from the SDK data, create a runtime and turn the
 * command line into a deployment config through createContainerConfig. They then add the
 * interpreter's stored container settings on top before starting. Not-found, internal-server, IO
 * and server-runtime failures are rethrown as the exceptions DockerUtil builds from them, and a
 * not-found error also gets the image name.
 */
package com.jetbrains.php.remote.docker;

import com.intellij.docker.agent.settings.DockerEnvVarImpl;
import com.intellij.docker.agent.settings.DockerVolumeBinding;
import com.intellij.docker.remote.DockerContainerSettings;
import com.intellij.docker.remote.DockerCredentialsHolder;
import com.intellij.docker.remote.run.common.EnvsBuilder;
import com.intellij.docker.remote.run.common.ExtraHostsBuilder;
import com.intellij.docker.remote.run.common.PortsBuilder;
import com.intellij.docker.remote.run.common.VolumesBuilder;
import com.intellij.docker.remote.run.runtime.DockerAgentDeploymentConfigImpl;
import com.intellij.docker.remote.run.runtime.DockerExecProcess;
import com.intellij.docker.remote.run.runtime.DockerUtil;
import com.intellij.docker.remote.run.runtime.RemoteDockerApplicationRuntime;
import com.intellij.docker.remote.run.runtime.RemoteDockerRuntime;
import com.intellij.docker.remote.run.runtime.WrappedInternalServerErrorException;
import com.intellij.docker.remote.run.runtime.WrappedNotFoundException;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.RemoteProcess;
import com.intellij.remoteServer.util.ServerRuntimeException;
import com.intellij.util.PathMappingSettings;
import com.jetbrains.php.remote.PhpRemoteProcessRunner;
import com.jetbrains.php.remote.PhpRemoteScriptRunner;
import com.jetbrains.php.remote.interpreter.PhpRemoteSdkAdditionalData;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDockerRemoteProcessRunner extends PhpRemoteProcessRunner implements PhpRemoteScriptRunner {

  private static final Logger LOG = Logger.getInstance(PhpDockerRemoteProcessRunner.class);

  /**
   * Single shared instance. The class has no instance fields, so all per-call state lives in
   * locals.
   */
  private static final PhpDockerRemoteProcessRunner ourInstance = new PhpDockerRemoteProcessRunner();

  @NotNull
  public static PhpRemoteProcessRunner getInstance() {
    return ourInstance;
  }

  @NotNull
  public ProcessOutput getProcessOutput(@NotNull final Project project,
                                        @NotNull PhpRemoteSdkAdditionalData sdkData,
                                        @NotNull GeneralCommandLine commandLine,
                                        @NotNull final String title,
                                        @Nullable final JComponent parentComponent)
    throws ExecutionException {

    // Without Docker credentials no container can be described. The call then fails with an
    // unchecked IllegalArgumentException that has no message, not with the declared
    // ExecutionException.
    DockerCredentialsHolder credentials = DockerCredentialsHolder.tryGetDockerCredentials(sdkData);
    if (credentials == null) {
      throw new IllegalArgumentException();
    }

    RemoteDockerRuntime runtime;
    DockerAgentDeploymentConfigImpl deploymentConfig;
    RemoteDockerApplicationRuntime applicationRuntime;

    try {
      runtime = PhpDockerProcessUtil.createDockerRuntime(credentials, project);

      // No custom env vars are passed and helper volumes are on. Of the stored settings, this path
      // applies only volume bindings; env vars, ports, network, links and extra hosts are left
      // out.
      deploymentConfig = createContainerConfig(runtime, commandLine, credentials.getImageName(), null, true);

      PhpDockerContainerSettingsManager settingsManager = PhpDockerContainerSettingsManager.getInstance(project);
      DockerContainerSettings settings = settingsManager.getSettings(sdkData.getInterpreterId());
      if (settings != null && !settings.getVolumeBindings().isEmpty()) {

        VolumesBuilder volumesBuilder = VolumesBuilder.builder();

        // Bindings with an empty host path are skipped. For the rest, the host path is turned into
        // Unix form and the container path is used as stored.
        for (DockerVolumeBinding binding : settings.getVolumeBindings()) {
          String hostPath = binding.getHostPath();
          if (StringUtil.isNotEmpty(hostPath)) {
            volumesBuilder.addBoundVolume(binding.getContainerPath(), DockerUtil.toUnixPath(hostPath), binding.isReadOnly());
          }
        }

        deploymentConfig.withVolumeBindings(volumesBuilder.build());
      }

      // The config is handed to the application runtime here, so every change to it must come
      // before this line.
      applicationRuntime = RemoteDockerApplicationRuntime.createWithPullImage(runtime, deploymentConfig);

      return applicationRuntime.startAndGetOutput();
    }
    catch (WrappedNotFoundException e) {
      throw DockerUtil.propagateNotFoundException(e, credentials.getImageName());
    }
    catch (WrappedInternalServerErrorException e) {
      throw DockerUtil.propagateInternalServerErrorException(e);
    }
    catch (ServerRuntimeException | IOException e) {
      throw DockerUtil.propagateRemoteSdkException(e);
    }
  }

  /**
   * Maps the command line onto a container. The executable becomes the entrypoint and its
   * parameters become the command, so the image's own entrypoint is replaced. For example, exe
   * /usr/bin/php with parameters [-v] runs "/usr/bin/php -v".
   */
  @NotNull
  private static DockerAgentDeploymentConfigImpl createContainerConfig(@NotNull RemoteDockerRuntime runtime,
                                                                       @NotNull GeneralCommandLine commandLine,
                                                                       @NotNull String imageName,
                                                                       @Nullable List<DockerEnvVarImpl> environmentVariables,
                                                                       boolean useHelpersContainerVolumes) throws IOException, ServerRuntimeException {

    final DockerAgentDeploymentConfigImpl deploymentConfig = new DockerAgentDeploymentConfigImpl(imageName, null);
    deploymentConfig.withEntrypoint(new String[]{commandLine.getExePath()});

    final File workDirectory = commandLine.getWorkDirectory();

    // With no work directory the working dir is not set on the config.
    if (workDirectory != null) {
      deploymentConfig.withWorkingDir(DockerUtil.toUnixPath(workDirectory.getPath()));
    }

    deploymentConfig.withCommand(commandLine.getParametersList().getArray());

    if (useHelpersContainerVolumes) {
      // Helper volumes are mounted from the container that PhpDockerHelpersManager names for this
      // runtime.
      deploymentConfig.withVolumesFrom(PhpDockerHelpersManager.getHelpersContainerVolumesFrom(runtime));
    }

    // Env vars are added in this order: the JETBRAINS_REMOTE_RUN marker, then the command line's
    // environment, then the stored custom variables when there are any.
    EnvsBuilder envsBuilder = EnvsBuilder.builder()
      .addEnv("JETBRAINS_REMOTE_RUN", "1")
      .addEnvs(commandLine.getEnvironment());

    if (environmentVariables != null) {
      envsBuilder.addEnvs(environmentVariables);
    }

    deploymentConfig.withEnvs(envsBuilder.withPassParentEnvironment(true).buildEnvs());

    return deploymentConfig;
  }

  @NotNull
  public Process getRemoteProcess(@NotNull Project project,
                                  @NotNull PhpRemoteSdkAdditionalData sdkData,
                                  @NotNull GeneralCommandLine commandLine,
                                  @NotNull PathMappingSettings.PathMapping... additionalMappings)
    throws ExecutionException {
    // Foreground path: helper volumes are mounted and the extra mappings are bound as volumes.
    return startRemoteProcess(project, sdkData, commandLine, true, additionalMappings);
  }

  @NotNull
  public Process getRemoteBackgroundProcess(@NotNull Project project,
                                            @NotNull PhpRemoteSdkAdditionalData sdkData,
                                            @NotNull GeneralCommandLine commandLine,
                                            @NotNull PathMappingSettings.PathMapping... additionalMappings)
    throws ExecutionException {
    // Same as getRemoteProcess, but without helper-container volumes.
    return startRemoteProcess(project, sdkData, commandLine, false, additionalMappings);
  }

  @SuppressWarnings("unused")
  @NotNull
  public Process startRemoteProcessWithoutHelpers(@NotNull Project project,
                                                  @NotNull PhpRemoteSdkAdditionalData phpRemoteSdkAdditionalData,
                                                  @NotNull GeneralCommandLine generalCommandLine) throws ExecutionException {
    // No helper volumes and no extra path mappings.
    return startRemoteProcess(project, phpRemoteSdkAdditionalData, generalCommandLine, false);
  }

  /**
   * Builds the full container config from the command line, the stored settings and the extra
   * mappings, then starts it through DockerExecProcess. Unlike getProcessOutput, it applies custom
   * env vars, ports, network, links and extra hosts.
   */
  @NotNull
  private static RemoteProcess startRemoteProcess(@NotNull Project project,
                                                  @NotNull PhpRemoteSdkAdditionalData sdkData,
                                                  @NotNull GeneralCommandLine commandLine,
                                                  final boolean useHelpersContainerVolumes,
                                                  @NotNull PathMappingSettings.PathMapping... additionalMappings)
    throws ExecutionException {
    DockerCredentialsHolder credentials = DockerCredentialsHolder.tryGetDockerCredentials(sdkData);
    if (credentials == null) {
      throw new IllegalArgumentException();
    }

    RemoteDockerRuntime runtime;
    DockerAgentDeploymentConfigImpl deploymentConfig;

    final PhpDockerContainerSettingsManager settingsManager = PhpDockerContainerSettingsManager.getInstance(project);
    // Settings can be null, and every settings-based step below checks for that, so a null only
    // leaves those options unset.
    final DockerContainerSettings settings = settingsManager.getSettings(sdkData.getInterpreterId());

    try {
      runtime = PhpDockerProcessUtil.createDockerRuntime(credentials, project);

      List<DockerEnvVarImpl> customEnvironmentVariables = null;
      if (settings != null) {
        customEnvironmentVariables = settings.getEnvVars();
      }

      deploymentConfig = createContainerConfig(runtime, commandLine, credentials.getImageName(), customEnvironmentVariables, useHelpersContainerVolumes);

      // Extra volumes bindings
      VolumesBuilder volumesBuilder = VolumesBuilder.builder();
      if (settings != null) {
        // All stored bindings are added as they are. The empty-host-path filter and the Unix path
        // conversion used in getProcessOutput are not applied here.
        volumesBuilder.addBoundVolumes(settings.getVolumeBindings());
      }
      // Path mappings volumes bindings
      for (PathMappingSettings.PathMapping pathMapping : additionalMappings) {
        // Each mapping mounts its local root at its remote root. For example, local /tmp/abc with
        // remote /opt/abc makes that directory visible at /opt/abc, which is the mapping
        // PhpDockerSdkFileTransfer produces.
        volumesBuilder.addBoundVolume(pathMapping.getRemoteRoot(), DockerUtil.toUnixPath(pathMapping.getLocalRoot()));
      }
      deploymentConfig.withVolumeBindings(volumesBuilder.build());

      // Ports
      PortsBuilder portsBuilder = PortsBuilder.builder();
      if (settings != null) {
        portsBuilder.addPortBindings(settings.getPortBindings());
      }
      // Publishing all ports replaces the explicit host bindings, but exposed ports are still
      // built from the stored bindings on the following steps.
      if (settings != null && settings.isPublishAllPorts()) {
        deploymentConfig.withPublishAllPorts(true);
      }
      else {
        deploymentConfig.withPortBindings(portsBuilder.buildPortBindings());
      }
      deploymentConfig.withExposedPorts(portsBuilder.buildExposedPorts());

      // Network
      if (settings != null) {
        // A disabled network takes precedence over any network mode. An empty mode leaves the mode
        // unset.
        if (settings.isNetworkDisabled()) {
          deploymentConfig.withNetworkDisabled(true);
        }
        else if (StringUtil.isNotEmpty(settings.getNetworkMode())) {
          deploymentConfig.withNetworkMode(settings.getNetworkMode());
        }
      }

      // Links
      if (settings != null) {
        deploymentConfig.withLinks(settings.getLinks());
      }

      // Extra hosts
      if (settings != null) {
        ExtraHostsBuilder extraHostsBuilder = ExtraHostsBuilder.builder().addExtraHosts(settings.getExtraHosts());
        deploymentConfig.withExtraHosts(extraHostsBuilder.build());
      }

      // The check skips building the config string when debug logging is off.
      if (LOG.isDebugEnabled()) {
        LOG.debug("Create container with: " + deploymentConfig.toString());
      }

      return DockerExecProcess.Factory.startProcessWithRemove(runtime, deploymentConfig);
    }
    catch (WrappedNotFoundException e) {
      throw DockerUtil.propagateNotFoundException(e, credentials.getImageName());
    }
    catch (WrappedInternalServerErrorException e) {
      throw DockerUtil.propagateInternalServerErrorException(e);
    }
    catch (IOException | ServerRuntimeException e) {
      throw DockerUtil.propagateRemoteSdkException(e);
    }
  }
}
