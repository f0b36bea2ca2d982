package com.intellij.docker;

import com.intellij.docker.agent.DockerAgentConfig;

import org.jetbrains.annotations.Nullable;

/**
 * Settings of one Docker server: the engine's API address, the TLS certificates folder, an optional
 * docker machine that supplies both, and the docker-compose executable.
 */
public class DockerCloudConfiguration implements DockerAgentConfig {
  private String myApiUrl;
  private String myCertificatesPath;
  private String myMachine;
  private String myDockerComposePath = "docker-compose";

  @Override
  public @Nullable String getApiUrl() {
    return myApiUrl;
  }

  public void setApiUrl(@Nullable String apiUrl) {
    myApiUrl = apiUrl;
  }

  @Override
  public @Nullable String getCertificatesPath() {
    return myCertificatesPath;
  }

  public void setCertificatesPath(@Nullable String certificatesPath) {
    myCertificatesPath = certificatesPath;
  }

  public @Nullable String getMachine() {
    return myMachine;
  }

  public void setMachine(@Nullable String machine) {
    myMachine = machine;
  }

  public String getDockerComposePath() {
    return myDockerComposePath;
  }

  public void setDockerComposePath(String dockerComposePath) {
    myDockerComposePath = dockerComposePath;
  }
}
