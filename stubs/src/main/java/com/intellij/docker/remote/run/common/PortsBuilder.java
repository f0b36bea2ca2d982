// Stand-in for the Docker plugin's PortsBuilder: collects the port bindings of a container to be
// created, and the container ports they expose.
package com.intellij.docker.remote.run.common;

import com.intellij.docker.agent.settings.DockerPortBinding;

import java.util.ArrayList;
import java.util.List;

public final class PortsBuilder {
  private final List<DockerPortBinding> myBindings = new ArrayList<>();

  public static PortsBuilder builder() {
    return new PortsBuilder();
  }

  public PortsBuilder addPortBindings(List<? extends DockerPortBinding> bindings) {
    myBindings.addAll(bindings);
    return this;
  }

  public DockerPortBinding[] buildPortBindings() {
    return myBindings.toArray(new DockerPortBinding[0]);
  }

  public Integer[] buildExposedPorts() {
    return myBindings.stream().map(DockerPortBinding::getContainerPort).distinct().toArray(Integer[]::new);
  }
}
