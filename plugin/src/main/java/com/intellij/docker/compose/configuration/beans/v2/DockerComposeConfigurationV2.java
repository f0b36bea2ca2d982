/*
 * Holds a compose configuration that has a version string, possibly empty, together with its
 * services and named volume names. Its builder keeps the version it was made with. The version
 * drives both the serializer's output and, through the major number worked out here, whether
 * volumes_from is allowed.
 */
package com.intellij.docker.compose.configuration.beans.v2;

import com.intellij.docker.compose.configuration.beans.common.DockerComposeConfiguration;
import com.intellij.docker.compose.configuration.beans.common.DockerComposeConfigurationBuilder;
import com.intellij.docker.compose.configuration.beans.common.DockerComposeServiceBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * A compose file with a version key ("2", "2.1", "3.7" ...), or with none (""): the services under "services" and the
 * named volumes under "volumes".
 */
public class DockerComposeConfigurationV2 implements DockerComposeConfiguration {
  private final String myVersion;
  private final Map<String, Map<String, Object>> myServices;
  private final List<String> myVolumes;

  public DockerComposeConfigurationV2(@NotNull String version, @NotNull Map<String, Map<String, Object>> services,
                                      @NotNull List<String> volumes) {
    myVersion = version;
    myServices = services;
    myVolumes = volumes;
  }

  public @NotNull String getVersion() {
    return myVersion;
  }

  @Override
  public @NotNull Map<String, Map<String, Object>> getServices() {
    return myServices;
  }

  public @NotNull List<String> getVolumes() {
    return myVolumes;
  }

  @Override
  public <R> R accept(@NotNull Visitor<R> visitor) {
    return visitor.visit(this);
  }

  /**
   * The major number of the version: 2 for "2.1", 3 for "3".
   */
  public int getMajorVersion() {
    // Takes the text before the first dot, or all of it. "3.7" gives "3" and so 3, and "2" gives
    // 2.
    String major = myVersion.contains(".") ? myVersion.substring(0, myVersion.indexOf('.')) : myVersion;
    try {
      return Integer.parseInt(major.trim());
    }
    catch (NumberFormatException e) {
      // A version that does not parse, including the empty one, counts as 2, so a file with no
      // version key still allows volumes_from.
      return 2;
    }
  }

  public static class ServiceBuilder extends DockerComposeServiceBuilder<DockerComposeConfigurationV2, ServiceBuilder> {
  }

  public static class Builder extends DockerComposeConfigurationBuilder<DockerComposeConfigurationV2, ServiceBuilder, Builder> {
    private final String myVersion;

    public Builder(@NotNull String version) {
      myVersion = version;
    }

    @Override
    protected @NotNull ServiceBuilder createServiceBuilder() {
      return new ServiceBuilder();
    }

    @Override
    public boolean isVolumesFromSupported() {
      // A throwaway configuration with no services reuses the major-number parsing. "3.7" gives 3
      // and so false, while "2.1" or "" gives true.
      return new DockerComposeConfigurationV2(myVersion, Map.of(), List.of()).getMajorVersion() < 3;
    }

    @Override
    public @NotNull DockerComposeConfigurationV2 build() {
      // The named volumes are copied into a new list, in the order they were first added.
      return new DockerComposeConfigurationV2(myVersion, buildServices(), new ArrayList<>(getNamedVolumes()));
    }
  }
}
