// Stand-in for the Docker plugin's DockerComposeCredentialsType: the Docker Compose connection type,
// its key and id.
package com.intellij.docker.remote;

import com.intellij.openapi.util.Key;
import com.intellij.remote.CredentialsType;
import org.jdom.Element;

public final class DockerComposeCredentialsType extends CredentialsType<DockerComposeCredentialsHolder> {
  public static final Key<DockerComposeCredentialsHolder> DOCKER_COMPOSE_KEY = Key.create("DOCKER_COMPOSE");
  private static final DockerComposeCredentialsType INSTANCE = new DockerComposeCredentialsType();

  private DockerComposeCredentialsType() {
    super("Docker Compose", "docker-compose://", DOCKER_COMPOSE_KEY);
  }

  public static DockerComposeCredentialsType getInstance() {
    return INSTANCE;
  }

  @Override
  public DockerComposeCredentialsHolder createCredentials() {
    return new DockerComposeCredentialsHolder();
  }

  @Override
  public String getId(DockerComposeCredentialsHolder credentials) {
    return getPrefix() + String.join(",", credentials.getComposeFilePaths()) + "/" + credentials.getComposeServiceName();
  }

  @Override
  public void save(DockerComposeCredentialsHolder credentials, Element element) {
  }

  @Override
  public DockerComposeCredentialsHolder load(Element element) {
    return createCredentials();
  }
}
