package com.intellij.docker.registry;

/**
 * Told whether signing in to a registry worked.
 */
public interface RegistryAuthCallback {
  void succeeded();

  void errorOccurred(String errorMessage);
}
