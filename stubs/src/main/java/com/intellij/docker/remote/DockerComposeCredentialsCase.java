// Stand-in for the Docker plugin's DockerComposeCredentialsCase: the Docker Compose branch of a
// switch over connection types.
package com.intellij.docker.remote;

import com.intellij.remote.CredentialsType;
import com.intellij.remote.ext.CredentialsCase;

public interface DockerComposeCredentialsCase extends CredentialsCase<DockerComposeCredentialsHolder> {
  @Override
  default CredentialsType<DockerComposeCredentialsHolder> getType() {
    return DockerComposeCredentialsType.getInstance();
  }
}
