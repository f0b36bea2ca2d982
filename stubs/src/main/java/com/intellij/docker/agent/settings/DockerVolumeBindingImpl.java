// Stand-in for the Docker client (agent) that talks to the Docker engine: a volume binding as a settable
// bean (as the settings serializer reads it back).
package com.intellij.docker.agent.settings;

public class DockerVolumeBindingImpl implements DockerVolumeBinding {
  private String myHostPath;
  private String myContainerPath;
  private boolean myReadOnly;

  /** For the settings serializer, which fills the binding through its setters. */
  public DockerVolumeBindingImpl() {
  }

  public DockerVolumeBindingImpl(String hostPath, String containerPath, boolean readOnly) {
    myHostPath = hostPath;
    myContainerPath = containerPath;
    myReadOnly = readOnly;
  }

  public DockerVolumeBindingImpl(DockerVolumeBinding source) {
    this(source.getHostPath(), source.getContainerPath(), source.isReadOnly());
  }

  @Override
  public String getHostPath() {
    return myHostPath;
  }

  public void setHostPath(String hostPath) {
    myHostPath = hostPath;
  }

  @Override
  public String getContainerPath() {
    return myContainerPath;
  }

  public void setContainerPath(String containerPath) {
    myContainerPath = containerPath;
  }

  @Override
  public boolean isReadOnly() {
    return myReadOnly;
  }

  public void setReadOnly(boolean readOnly) {
    myReadOnly = readOnly;
  }
}
