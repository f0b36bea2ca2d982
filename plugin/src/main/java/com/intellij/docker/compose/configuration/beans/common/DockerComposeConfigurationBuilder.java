package com.intellij.docker.compose.configuration.beans.common;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Builds a compose configuration of version C, for example an override file laid over the user's
 * files: those must all be of one version.
 */
public abstract class DockerComposeConfigurationBuilder<C extends DockerComposeConfiguration,
  S extends DockerComposeServiceBuilder<C, S>,
  B extends DockerComposeConfigurationBuilder<C, S, B>> {

  private final Map<String, S> myServices = new LinkedHashMap<>();
  private final Set<String> myNamedVolumes = new LinkedHashSet<>();

  /**
   * The builder of the named service; asking twice for one name gives the same builder.
   */
  public @NotNull S addService(@NotNull String name) {
    return myServices.computeIfAbsent(name, n -> createServiceBuilder());
  }

  @SuppressWarnings("unchecked")
  public @NotNull B addNamedVolume(@NotNull String name) {
    myNamedVolumes.add(name);
    return (B)this;
  }

  protected abstract @NotNull S createServiceBuilder();

  /**
   * Whether services of this version may take volumes_from (versions 1 and 2; version 3 dropped it).
   */
  public abstract boolean isVolumesFromSupported();

  protected @NotNull Map<String, Map<String, Object>> buildServices() {
    Map<String, Map<String, Object>> result = new LinkedHashMap<>();
    myServices.forEach((name, builder) -> result.put(name, builder.build()));
    return result;
  }

  protected @NotNull Set<String> getNamedVolumes() {
    return myNamedVolumes;
  }

  public abstract @NotNull C build();
}
