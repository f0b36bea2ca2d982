/*
 * Holds a version 1 compose configuration as just its service map, stored as given, and provides
 * the builder pair for this version. The builder makes one service builder per service name and
 * reports volumes_from as allowed. On build it puts only the services into the configuration, so
 * named volumes added to it are not carried over.
 */
package com.intellij.docker.compose.configuration.beans.v1;

import com.intellij.docker.compose.configuration.beans.common.DockerComposeConfiguration;
import com.intellij.docker.compose.configuration.beans.common.DockerComposeConfigurationBuilder;
import com.intellij.docker.compose.configuration.beans.common.DockerComposeServiceBuilder;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * A version 1 compose file: no version key, the services at the top level, and named volumes made
 * on first use.
 */
public class DockerComposeConfigurationV1 implements DockerComposeConfiguration {
  private final Map<String, Map<String, Object>> myServices;

  public DockerComposeConfigurationV1(@NotNull Map<String, Map<String, Object>> services) {
    myServices = services;
  }

  @Override
  public @NotNull Map<String, Map<String, Object>> getServices() {
    return myServices;
  }

  @Override
  public <R> R accept(@NotNull Visitor<R> visitor) {
    // The visitor's version 1 overload is the one called, which lets the serializer lay the
    // services out at the top level.
    return visitor.visit(this);
  }

  public static class ServiceBuilder extends DockerComposeServiceBuilder<DockerComposeConfigurationV1, ServiceBuilder> {
  }

  public static class Builder extends DockerComposeConfigurationBuilder<DockerComposeConfigurationV1, ServiceBuilder, Builder> {
    @Override
    protected @NotNull ServiceBuilder createServiceBuilder() {
      return new ServiceBuilder();
    }

    @Override
    public boolean isVolumesFromSupported() {
      return true;
    }

    @Override
    public @NotNull DockerComposeConfigurationV1 build() {
      return new DockerComposeConfigurationV1(buildServices());
    }
  }
}
