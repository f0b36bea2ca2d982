// Stand-in for the Docker client (agent) that talks to the Docker engine: a volume binding as a settable
// bean.
package com.intellij.docker.agent.settings;

public class DockerVolumeBindingImpl implements DockerVolumeBinding {
  private String myHostPath;
  private String myContainerPath;
  private boolean myReadOnly;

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

  @Override
  public boolean isReadOnly() {
    return myReadOnly;
  }
}
