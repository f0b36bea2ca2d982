// Stand-in for the Docker plugin's DockerComposeCredentialsPhpContributor: PHP's part in the Docker
// Compose connection type.
package com.intellij.docker.remote.php;

import com.intellij.docker.remote.DockerComposeCredentialsHolder;
import com.intellij.docker.remote.DockerComposeCredentialsType;
import com.intellij.remote.CredentialsType;
import com.intellij.remote.ext.CredentialsLanguageContribution;

public class DockerComposeCredentialsPhpContributor implements CredentialsLanguageContribution<DockerComposeCredentialsHolder> {
  @Override
  public CredentialsType<DockerComposeCredentialsHolder> getType() {
    return DockerComposeCredentialsType.getInstance();
  }
}
