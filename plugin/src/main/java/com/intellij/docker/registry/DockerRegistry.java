/*
 * Holds a registry address and user name and exposes them to the agent through an auth-config view
 * whose getters read the same final fields.
 */
package com.intellij.docker.registry;

import com.intellij.docker.agent.DockerAgentRegistryAuthConfig;

import org.jetbrains.annotations.NotNull;

/**
 * An image registry the user signs in to: its address and user name.
 */
public class DockerRegistry {
  private final String myAddress;
  private final String myUsername;

  public DockerRegistry(@NotNull String address, @NotNull String username) {
    myAddress = address;
    myUsername = username;
  }

  /**
   * Each call builds a new anonymous view over this registry's fields.
   */
  public @NotNull DockerAgentRegistryAuthConfig getAuthConfig() {
    return new DockerAgentRegistryAuthConfig() {
      @Override
      public String getServerAddress() {
        return myAddress;
      }

      @Override
      public String getUsername() {
        return myUsername;
      }
    };
  }
}
