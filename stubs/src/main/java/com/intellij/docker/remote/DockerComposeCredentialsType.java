// Stand-in for the Docker plugin's DockerComposeCredentialsType: the Docker Compose connection type,
// its key and id, and its credentials (account, service and compose files) kept in the interpreter's remote data.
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

  /** The account and the service as attributes of the interpreter's remote data, each compose file a child of it. */
  @Override
  public void save(DockerComposeCredentialsHolder credentials, Element element) {
    if (credentials.getAccountName() != null) element.setAttribute("DOCKER_ACCOUNT_NAME", credentials.getAccountName());
    if (credentials.getComposeServiceName() != null) element.setAttribute("DOCKER_COMPOSE_SERVICE_NAME", credentials.getComposeServiceName());
    for (String path : credentials.getComposeFilePaths()) element.addContent(new Element("compose_file").setAttribute("path", path));
  }

  @Override
  public DockerComposeCredentialsHolder load(Element element) {
    DockerComposeCredentialsHolder credentials = createCredentials();
    if (element != null) {
      credentials.setAccountName(element.getAttributeValue("DOCKER_ACCOUNT_NAME"));
      credentials.setComposeServiceName(element.getAttributeValue("DOCKER_COMPOSE_SERVICE_NAME"));
      for (Object file : element.getChildren("compose_file")) credentials.getComposeFilePaths().add(((Element)file).getAttributeValue("path"));
    }
    return credentials;
  }
}
