// Stand-in for the Docker client (agent) that talks to the Docker engine: how to create and start a
// container.
package com.intellij.docker.agent;

import com.intellij.docker.agent.settings.DockerEnvVar;
import com.intellij.docker.agent.settings.DockerLabel;
import com.intellij.docker.agent.settings.DockerLink;
import com.intellij.docker.agent.settings.DockerPortBinding;
import com.intellij.docker.agent.settings.DockerVolumeBinding;
import com.intellij.docker.agent.settings.DockerVolumesFrom;

import java.io.File;

public interface DockerAgentDeploymentConfig {
  String getImageTag();
  String getContainerName();
  String getJSON();
  String[] getCustomCliOptions();
  String sourceType();
  boolean isBuildImageOnly();
  boolean isFileArchive();
  boolean isCreateContainerOnly();
  String getUser();
  DockerLabel[] getLabels();
  String getDeploymentName();
  File getFile();
  DockerPortBinding[] getPortBindings();
  Boolean getPublishAllPorts();
  boolean isPublishAllPorts();
  Integer[] getExposedPorts();
  DockerLink[] getLinks();
  DockerVolumeBinding[] getVolumeBindings();
  DockerEnvVar[] getEnvVars();
  DockerEnvVar[] getBuildArgs();
  String[] getEntrypoint();
  String[] getCommand();
  String getWorkingDir();
  DockerVolumesFrom[] getVolumesFrom();
  Boolean getNetworkDisabled();
  String getNetworkMode();
  String[] getExtraHosts();
  Boolean getStdinOnce();
}
