// Stand-in for the Docker plugin's DockerContainerSettings: the options a container of an interpreter
// is created with (volumes, environment, ports, network, links, extra hosts), a bean that the settings serializer
// reads back (the lists filled in place).
package com.intellij.docker.remote;

import com.intellij.docker.agent.settings.DockerEnvVarImpl;
import com.intellij.docker.agent.settings.DockerLink;
import com.intellij.docker.agent.settings.DockerPortBinding;
import com.intellij.docker.agent.settings.DockerVolumeBindingImpl;

import java.util.ArrayList;
import java.util.List;

public class DockerContainerSettings {
  private List<DockerVolumeBindingImpl> myVolumeBindings = new ArrayList<>();
  private List<DockerEnvVarImpl> myEnvVars = new ArrayList<>();
  private List<DockerPortBinding> myPortBindings = new ArrayList<>();
  private List<DockerLink> myLinks = new ArrayList<>();
  private List<String> myExtraHosts = new ArrayList<>();
  private boolean myPublishAllPorts;
  private boolean myNetworkDisabled;
  private String myNetworkMode;

  public List<DockerVolumeBindingImpl> getVolumeBindings() {
    return myVolumeBindings;
  }

  public void setVolumeBindings(List<DockerVolumeBindingImpl> volumeBindings) {
    myVolumeBindings = volumeBindings;
  }

  public List<DockerEnvVarImpl> getEnvVars() {
    return myEnvVars;
  }

  public List<DockerPortBinding> getPortBindings() {
    return myPortBindings;
  }

  public List<DockerLink> getLinks() {
    return myLinks;
  }

  public List<String> getExtraHosts() {
    return myExtraHosts;
  }

  public boolean isPublishAllPorts() {
    return myPublishAllPorts;
  }

  public void setPublishAllPorts(boolean publishAllPorts) {
    myPublishAllPorts = publishAllPorts;
  }

  public boolean isNetworkDisabled() {
    return myNetworkDisabled;
  }

  public void setNetworkDisabled(boolean networkDisabled) {
    myNetworkDisabled = networkDisabled;
  }

  public String getNetworkMode() {
    return myNetworkMode;
  }

  public void setNetworkMode(String networkMode) {
    myNetworkMode = networkMode;
  }
}
