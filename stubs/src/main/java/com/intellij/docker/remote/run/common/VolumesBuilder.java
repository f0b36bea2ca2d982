// Stand-in for the Docker plugin's VolumesBuilder: collects the volume bindings of a container to be
// created.
package com.intellij.docker.remote.run.common;

import com.intellij.docker.agent.settings.DockerVolumeBinding;
import com.intellij.docker.agent.settings.DockerVolumeBindingImpl;

import java.util.ArrayList;
import java.util.List;

public final class VolumesBuilder {
  private final List<DockerVolumeBinding> myBindings = new ArrayList<>();

  public static VolumesBuilder builder() {
    return new VolumesBuilder();
  }

  public VolumesBuilder addBoundVolume(String containerPath, String hostPath, boolean readOnly) {
    myBindings.add(new DockerVolumeBindingImpl(hostPath, containerPath, readOnly));
    return this;
  }

  public VolumesBuilder addBoundVolume(String containerPath, String hostPath) {
    return addBoundVolume(containerPath, hostPath, false);
  }

  public VolumesBuilder addBoundVolumes(List<? extends DockerVolumeBinding> bindings) {
    myBindings.addAll(bindings);
    return this;
  }

  public DockerVolumeBinding[] build() {
    return myBindings.toArray(new DockerVolumeBinding[0]);
  }
}
