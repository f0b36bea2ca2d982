// Stand-in for the Docker plugin's DockerCredentialsCase: the Docker branch of a switch over
// connection types.
package com.intellij.docker.remote;

import com.intellij.remote.CredentialsType;
import com.intellij.remote.ext.CredentialsCase;

public interface DockerCredentialsCase extends CredentialsCase<DockerCredentialsHolder> {
  @Override
  default CredentialsType<DockerCredentialsHolder> getType() {
    return DockerCredentialsType.getInstance();
  }
}
