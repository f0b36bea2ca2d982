package com.intellij.docker.registry;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An image reference: the registry address (none for the default registry), the repository and
 * the tag (none for "latest").
 */
public class DockerRepositoryModel {
  private final String myRegistryAddress;
  private final String myRepository;
  private final String myTag;

  public DockerRepositoryModel(@Nullable String registryAddress, @NotNull String repository, @Nullable String tag) {
    myRegistryAddress = registryAddress;
    myRepository = repository;
    myTag = tag;
  }

  public @Nullable String getRegistryAddress() {
    return myRegistryAddress;
  }

  public @NotNull String getRepository() {
    return myRepository;
  }

  public @Nullable String getTag() {
    return myTag;
  }
}
