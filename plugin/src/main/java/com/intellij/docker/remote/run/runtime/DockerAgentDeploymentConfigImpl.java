/*
 * Holds the settings for creating a container from an existing image; it never builds an image.
 * The image tag is fixed at construction, and every other setting is set through chained with*
 * methods that store the value and return this. Getters hand back exactly what was stored, or null
 * if nothing was set. Volume bindings are copied with their host paths converted to Unix form, and
 * environment maps are turned into DockerEnvVar arrays. Several interface methods return constants
 * that mark this as an image-sourced, create-container-only deployment with no JSON, file or
 * deployment name.
 */
package com.intellij.docker.remote.run.runtime;

import com.intellij.docker.agent.DockerAgentDeploymentConfig;
import com.intellij.docker.agent.DockerAgentSourceType;
import com.intellij.docker.agent.DockerUtil;
import com.intellij.docker.agent.settings.DockerEnvVar;
import com.intellij.docker.agent.settings.DockerEnvVarImpl;
import com.intellij.docker.agent.settings.DockerLabel;
import com.intellij.docker.agent.settings.DockerLink;
import com.intellij.docker.agent.settings.DockerPortBinding;
import com.intellij.docker.agent.settings.DockerVolumeBinding;
import com.intellij.docker.agent.settings.DockerVolumeBindingImpl;
import com.intellij.docker.agent.settings.DockerVolumesFrom;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DockerAgentDeploymentConfigImpl implements DockerAgentDeploymentConfig {
  private final String myImage;
  private DockerVolumeBinding[] myVolumesBinding;
  private String[] myCommand;
  private String myWorkingDir;
  private DockerVolumesFrom[] myVolumesFrom;
  private DockerEnvVar[] myEnvVars;
  private DockerEnvVar[] myBuildArgs;
  private String myContainerName;
  private Boolean myPublishAllPorts;
  private DockerPortBinding[] myPortBindings;
  private Integer[] myExposedPorts;
  private Boolean myNetworkDisabled;
  private String myNetworkMode;
  private DockerLink[] myLinks;
  private String[] myExtraHosts;
  private String myUser;
  private String[] myEntrypoint;
  private DockerLabel[] myLabels;
  private Boolean myStdinOnce;

  /**
   * Volume bindings pass through withVolumeBindings so that bindings given at construction get the
   * same host-path conversion as ones set later.
   */
  public DockerAgentDeploymentConfigImpl(@NotNull String image, @Nullable DockerVolumeBinding[] volumesBinding) {
    myImage = image;
    withVolumeBindings(volumesBinding);
  }

  @Override
  public String getImageTag() {
    return myImage;
  }

  @Override
  public String getContainerName() {
    return myContainerName;
  }

  public DockerAgentDeploymentConfigImpl withContainerName(String containerName) {
    myContainerName = containerName;
    return this;
  }

  @Override
  public String getJSON() {
    return null;
  }

  @Override
  public String @Nullable [] getCustomCliOptions() {
    return null;
  }

  /**
   * Reported as IMAGE, matching the image tag being the only source of the container; getFile and
   * getJSON stay null accordingly.
   */
  @Override
  public String sourceType() {
    return DockerAgentSourceType.IMAGE.name();
  }

  @Override
  public boolean isBuildImageOnly() {
    return false;
  }

  @Override
  public boolean isFileArchive() {
    return false;
  }

  /**
   * Fixed to true: the deployment stops after the container is created.
   */
  @Override
  public boolean isCreateContainerOnly() {
    return true;
  }

  @Override
  public String getUser() {
    return myUser;
  }

  public DockerAgentDeploymentConfigImpl withUser(String user) {
    myUser = user;
    return this;
  }

  @Override
  public DockerLabel[] getLabels() {
    return myLabels;
  }

  public DockerAgentDeploymentConfigImpl withLabels(DockerLabel[] labels) {
    myLabels = labels;
    return this;
  }

  @Override
  public String getDeploymentName() {
    return null;
  }

  @Override
  public File getFile() {
    return null;
  }

  @Override
  public DockerPortBinding[] getPortBindings() {
    return myPortBindings;
  }

  public DockerAgentDeploymentConfigImpl withPortBindings(DockerPortBinding[] portBindings) {
    myPortBindings = portBindings;
    return this;
  }

  @Override
  public Boolean getPublishAllPorts() {
    return myPublishAllPorts;
  }

  /**
   * The primitive is boxed, so getPublishAllPorts returns null until this is called and a definite
   * TRUE or FALSE afterwards.
   */
  public DockerAgentDeploymentConfigImpl withPublishAllPorts(boolean publishAllPorts) {
    myPublishAllPorts = publishAllPorts;
    return this;
  }

  @Override
  public boolean isPublishAllPorts() {
    return false;
  }

  public DockerAgentDeploymentConfigImpl withExposedPorts(Integer[] exposedPorts) {
    myExposedPorts = exposedPorts;
    return this;
  }

  @Override
  public Integer[] getExposedPorts() {
    return myExposedPorts;
  }

  @Override
  public DockerLink[] getLinks() {
    return myLinks;
  }

  /**
   * The list is turned into a new array, so later changes to the list are not seen; a null list
   * throws NullPointerException from toArray.
   */
  public DockerAgentDeploymentConfigImpl withLinks(List<? extends DockerLink> links) {
    myLinks = links.toArray(new DockerLink[0]);
    return this;
  }

  @Override
  public DockerVolumeBinding[] getVolumeBindings() {
    return myVolumesBinding;
  }

  /**
   * Each binding is replaced by a new DockerVolumeBindingImpl built from the source, and only that
   * copy gets its host path rewritten, so the caller's bindings are not altered here. A binding
   * whose host path is null is copied without conversion.
   */
  public DockerAgentDeploymentConfigImpl withVolumeBindings(DockerVolumeBinding[] volumesBinding) {
    myVolumesBinding = DockerUtil.mapArray(volumesBinding, DockerVolumeBinding.class, source -> {
      DockerVolumeBindingImpl result = new DockerVolumeBindingImpl(source);
      if (source.getHostPath() != null) {
        result.setHostPath(UnixPathUtil.toUnixPath(source.getHostPath()));
      }
      return result;
    });

    return this;
  }

  @Override
  public DockerEnvVar[] getEnvVars() {
    return myEnvVars;
  }

  @Override
  public DockerEnvVar[] getBuildArgs() {
    return myBuildArgs;
  }

  /**
   * Converts a map into env vars in the map's iteration order. Entries with a null value are
   * dropped entirely rather than kept with an empty value. When passParentEnvironment is set, a
   * key equal to PATH in any letter case is extended, so PATH=/opt/tool/bin becomes
   * /opt/tool/bin:$PATH, and all other keys keep their value unchanged.
   */
  private static @NotNull DockerEnvVar [] createEnvArray(@NotNull Map<String, String> env, boolean passParentEnvironment) {
    List<DockerEnvVar> result = new ArrayList<>();
    for (Map.Entry<String, String> entry : env.entrySet()) {
      String value = entry.getValue();
      if (value != null) {
        String key = entry.getKey();
        if (passParentEnvironment &&
            "PATH".equalsIgnoreCase(key)) {
          // keep the container's own PATH after the given entries
          value += ":$PATH";
        }
        final DockerEnvVarImpl envVar = new DockerEnvVarImpl();
        envVar.setName(key);
        envVar.setValue(value);
        result.add(envVar);
      }
    }
    return result.toArray(new DockerEnvVar[0]);
  }

  /**
   * Runtime environment uses passParentEnvironment=true, so a PATH entry is extended with the
   * container's PATH. A null map is not handled here and fails at entrySet.
   */
  public DockerAgentDeploymentConfigImpl withEnvs(Map<String, String> envs) {
    this.myEnvVars = createEnvArray(envs, true);
    return this;
  }

  public DockerAgentDeploymentConfigImpl withEnvs(@Nullable DockerEnvVar[] envVars) {
    myEnvVars = envVars;
    return this;
  }

  /**
   * Build args use passParentEnvironment=false, so PATH gets no suffix. A null map gives an empty
   * array instead of failing.
   */
  public DockerAgentDeploymentConfigImpl withBuildArgs(Map<String, String> buildArgs) {
    this.myBuildArgs = createEnvArray(buildArgs == null ? Collections.emptyMap() : buildArgs, false);
    return this;
  }

  /**
   * Stores the array as given, skipping the conversion and the PATH handling done by the map
   * overload.
   */
  public DockerAgentDeploymentConfigImpl withBuildArgs(@Nullable DockerEnvVar[] buildArgs) {
    myBuildArgs = buildArgs;
    return this;
  }

  @Override
  public String[] getEntrypoint() {
    return myEntrypoint;
  }

  /**
   * The varargs array is stored by reference, so calling with no arguments leaves an empty array,
   * not null.
   */
  public DockerAgentDeploymentConfigImpl withEntrypoint(String... entrypoint) {
    myEntrypoint = entrypoint;
    return this;
  }

  @Override
  public String[] getCommand() {
    return myCommand;
  }

  public DockerAgentDeploymentConfigImpl withCommand(String... command) {
    this.myCommand = command;
    return this;
  }

  @Override
  public String getWorkingDir() {
    return myWorkingDir;
  }

  public DockerAgentDeploymentConfigImpl withWorkingDir(String workingDir) {
    this.myWorkingDir = workingDir;
    return this;
  }

  @Override
  public DockerVolumesFrom[] getVolumesFrom() {
    return myVolumesFrom;
  }

  public DockerAgentDeploymentConfigImpl withVolumesFrom(DockerVolumesFrom... volumesFrom) {
    this.myVolumesFrom = volumesFrom;
    return this;
  }

  @Override
  public Boolean getNetworkDisabled() {
    return myNetworkDisabled;
  }

  public DockerAgentDeploymentConfigImpl withNetworkDisabled(boolean networkDisabled) {
    myNetworkDisabled = networkDisabled;
    return this;
  }

  @Override
  public String getNetworkMode() {
    return myNetworkMode;
  }

  public DockerAgentDeploymentConfigImpl withNetworkMode(String networkMode) {
    myNetworkMode = networkMode;
    return this;
  }

  @Override
  public String[] getExtraHosts() {
    return myExtraHosts;
  }

  public DockerAgentDeploymentConfigImpl withExtraHosts(String[] extraHosts) {
    this.myExtraHosts = extraHosts;
    return this;
  }

  @Override
  public Boolean getStdinOnce() {
    return myStdinOnce;
  }

  public DockerAgentDeploymentConfigImpl withStdinOnce(Boolean stdinOnce) {
    myStdinOnce = stdinOnce;
    return this;
  }
}
