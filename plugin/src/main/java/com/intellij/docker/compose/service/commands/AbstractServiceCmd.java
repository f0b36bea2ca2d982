/*
 * Holds the settings shared by the compose service commands; each setter stores its argument and
 * returns getThis() so calls chain on the concrete command type. Subclasses read the settings back
 * through the getters in exec(), which builds the compose command line and returns a handler for
 * it. execute() reuses exec() and rewraps its process. Two environments are kept apart:
 * getEnvironment() is for the service's container, and getEnvs() is for the compose process
 * itself.
 */
package com.intellij.docker.compose.service.commands;

import com.intellij.docker.agent.settings.DockerPortBinding;
import com.intellij.docker.agent.settings.DockerVolumeBinding;
import com.intellij.docker.agent.settings.DockerVolumesFrom;
import com.intellij.docker.compose.configuration.beans.common.RestartPolicy;
import com.intellij.docker.remote.run.runtime.RemoteDockerRuntime;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.process.CapturingProcessHandler;
import com.intellij.execution.process.KillableColoredProcessHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A compose command for one service of the user's compose files. The settings given here go into
 * an override file laid over those files; T is the command's own type, so the setters chain.
 */
public abstract class AbstractServiceCmd<T extends AbstractServiceCmd<T>> {
  private final RemoteDockerRuntime myDockerRuntime;
  private List<String> myConfigurationPaths;
  private String myServiceName;
  private String[] myEntrypoint;
  private String[] myCommand;
  private String myWorkingDir;
  private Map<String, String> myEnvironment;
  private DockerVolumesFrom[] myVolumesFrom;
  private DockerVolumeBinding[] myVolumesBinding;
  private DockerPortBinding[] myPorts;
  private String myUser;
  private RestartPolicy myRestartPolicy;
  private SharedVolume mySharedVolume;
  /**
   * Starts as an empty map rather than null, so subclasses can iterate getEnvs() without a check.
   * withEnvs replaces it wholesale.
   */
  private Map<String, String> myEnvs = Map.of();

  protected AbstractServiceCmd(@NotNull RemoteDockerRuntime dockerRuntime) {
    myDockerRuntime = dockerRuntime;
  }

  /**
   * Each subclass returns itself here, which lets the setters in this class return the concrete
   * type without an unchecked cast.
   */
  protected abstract @NotNull T getThis();

  /**
   * In ComposeServiceExecCmd this reads every setting at call time, so setters must be called
   * before it. Later changes don't alter the command line already built.
   */
  public abstract @NotNull CapturingProcessHandler exec() throws IOException, ExecutionException;

  /** Runs the command as exec() does, its output passed on as it comes. */
  public @NotNull KillableColoredProcessHandler execute() throws IOException, ExecutionException {
    CapturingProcessHandler handler = exec();
    // The new handler takes over the process held by exec()'s handler. It uses the text of that
    // command line as its display string and reads output as UTF-8.
    return new KillableColoredProcessHandler(handler.getProcess(), handler.getCommandLine().getCommandLineString(handler.getCommandLine().getExePath()), StandardCharsets.UTF_8);
  }

  /** The environment of the compose command itself (not of the service's container). */
  public @NotNull Map<String, String> getEnvs() {
    return myEnvs;
  }

  public @NotNull T withEnvs(@NotNull Map<String, String> envs) {
    myEnvs = envs;
    return getThis();
  }

  public @NotNull T withVolumes(DockerVolumeBinding @Nullable ... volumes) {
    // Writes the same field as withVolumesBinding, so either name sets the one binding list.
    return withVolumesBinding(volumes);
  }

  public @NotNull RemoteDockerRuntime getDockerRuntime() {
    return myDockerRuntime;
  }

  public @Nullable List<String> getConfigurationPaths() {
    return myConfigurationPaths;
  }

  public @NotNull T withConfigurationPath(@Nullable List<String> paths) {
    // A null or empty list makes ComposeServiceExecCmd throw IllegalArgumentException on exec().
    // Each entry may be a compose file or a folder holding docker-compose.yml or
    // docker-compose.yaml.
    myConfigurationPaths = paths;
    return getThis();
  }

  public @Nullable String getServiceName() {
    return myServiceName;
  }

  public @NotNull T withServiceName(@Nullable String serviceName) {
    myServiceName = serviceName;
    return getThis();
  }

  public String @Nullable [] getEntrypoint() {
    return myEntrypoint;
  }

  public @NotNull T withEntrypoint(String @Nullable ... entrypoint) {
    myEntrypoint = entrypoint;
    return getThis();
  }

  public String @Nullable [] getCommand() {
    return myCommand;
  }

  public @NotNull T withCommand(String @Nullable ... command) {
    myCommand = command;
    return getThis();
  }

  public @Nullable String getWorkingDir() {
    return myWorkingDir;
  }

  public @NotNull T withWorkingDir(@Nullable String workingDir) {
    myWorkingDir = workingDir;
    return getThis();
  }

  public @Nullable Map<String, String> getEnvironment() {
    return myEnvironment;
  }

  /**
   * Entries are for the container, not the compose process; ComposeServiceExecCmd passes each one
   * as "-e NAME=value".
   */
  public @NotNull T withEnvironment(@Nullable Map<String, String> environment) {
    myEnvironment = environment;
    return getThis();
  }

  public DockerVolumesFrom @Nullable [] getVolumesFrom() {
    return myVolumesFrom;
  }

  public @NotNull T withVolumesFrom(DockerVolumesFrom @Nullable ... volumesFrom) {
    myVolumesFrom = volumesFrom;
    return getThis();
  }

  public DockerVolumeBinding @Nullable [] getVolumesBinding() {
    return myVolumesBinding;
  }

  public @NotNull T withVolumesBinding(DockerVolumeBinding @Nullable ... volumesBinding) {
    myVolumesBinding = volumesBinding;
    return getThis();
  }

  public DockerPortBinding @Nullable [] getPorts() {
    return myPorts;
  }

  public @NotNull T withPorts(DockerPortBinding @Nullable ... ports) {
    myPorts = ports;
    return getThis();
  }

  public @Nullable String getUser() {
    return myUser;
  }

  public @NotNull T withUser(@Nullable String user) {
    myUser = user;
    return getThis();
  }

  public @Nullable RestartPolicy getRestartPolicy() {
    return myRestartPolicy;
  }

  public @NotNull T withRestartPolicy(@Nullable RestartPolicy restartPolicy) {
    myRestartPolicy = restartPolicy;
    return getThis();
  }

  public @Nullable SharedVolume getSharedVolume() {
    return mySharedVolume;
  }

  /**
   * Null means no shared volume. Otherwise ServiceCmdExecUtils.setupSharedVolume mounts it
   * read-only and declares it as a named volume.
   */
  public @NotNull T withSharedVolume(@Nullable SharedVolume sharedVolume) {
    mySharedVolume = sharedVolume;
    return getThis();
  }
}
