package com.intellij.docker.machine;

import org.jetbrains.annotations.Nullable;

/**
 * How to reach the engine of a docker machine: its API address and TLS certificates folder.
 */
public class DockerConnectionInfo {
  private final String myApiUrl;
  private final String myCertificatesPath;

  public DockerConnectionInfo(@Nullable String apiUrl, @Nullable String certificatesPath) {
    myApiUrl = apiUrl;
    myCertificatesPath = certificatesPath;
  }

  public @Nullable String getApiUrl() {
    return myApiUrl;
  }

  public @Nullable String getCertificatesPath() {
    return myCertificatesPath;
  }
}
