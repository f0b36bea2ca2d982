// Stand-in for the Docker plugin's DockerComposeMappingsCollector: the host-to-container path
// mappings that a compose service's volumes give; compose files are not read here, so none.
package com.intellij.docker.remote;

import com.intellij.util.PathMappingSettings;

import java.util.List;

public class DockerComposeMappingsCollector {
  public DockerComposeMappingsCollector(String mainComposeFile) {
  }

  public PathMappingSettings collect(String serviceName, List<String> composeFiles) {
    return new PathMappingSettings();
  }
}
