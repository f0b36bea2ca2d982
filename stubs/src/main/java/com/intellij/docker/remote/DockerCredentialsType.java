// Stand-in for the Docker plugin's DockerCredentialsType: the Docker connection type, its key and id.
package com.intellij.docker.remote;

import com.intellij.openapi.util.Key;
import com.intellij.remote.CredentialsType;
import org.jdom.Element;

public final class DockerCredentialsType extends CredentialsType<DockerCredentialsHolder> {
  public static final Key<DockerCredentialsHolder> DOCKER_KEY = Key.create("DOCKER");
  private static final DockerCredentialsType INSTANCE = new DockerCredentialsType();

  private DockerCredentialsType() {
    super("Docker", "docker://", DOCKER_KEY);
  }

  public static DockerCredentialsType getInstance() {
    return INSTANCE;
  }

  @Override
  public DockerCredentialsHolder createCredentials() {
    return new DockerCredentialsHolder();
  }

  @Override
  public String getId(DockerCredentialsHolder credentials) {
    return getPrefix() + credentials.getImageName();
  }

  @Override
  public void save(DockerCredentialsHolder credentials, Element element) {
  }

  @Override
  public DockerCredentialsHolder load(Element element) {
    return createCredentials();
  }
}
