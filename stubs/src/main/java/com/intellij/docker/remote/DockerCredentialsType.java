// Stand-in for the Docker plugin's DockerCredentialsType: the Docker connection type, its key and id, and its credentials
// (account and image) kept in the interpreter's remote data.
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

  /** The account and the image as attributes of the interpreter's remote data. */
  @Override
  public void save(DockerCredentialsHolder credentials, Element element) {
    if (credentials.getAccountName() != null) element.setAttribute("DOCKER_ACCOUNT_NAME", credentials.getAccountName());
    if (credentials.getImageName() != null) element.setAttribute("DOCKER_IMAGE_NAME", credentials.getImageName());
  }

  @Override
  public DockerCredentialsHolder load(Element element) {
    DockerCredentialsHolder credentials = createCredentials();
    if (element != null) {
      credentials.setAccountName(element.getAttributeValue("DOCKER_ACCOUNT_NAME"));
      credentials.setImageName(element.getAttributeValue("DOCKER_IMAGE_NAME"));
    }
    return credentials;
  }
}
