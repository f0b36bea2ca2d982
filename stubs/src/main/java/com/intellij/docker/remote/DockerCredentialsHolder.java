// Stand-in for the Docker plugin's DockerCredentialsHolder: an interpreter run in a container made
// from an image, on a Docker server account named in the settings.
package com.intellij.docker.remote;

import com.intellij.openapi.util.Ref;
import com.intellij.remote.RemoteSdkAdditionalData;

public class DockerCredentialsHolder {
  private String myAccountName;
  private String myImageName;

  public String getAccountName() {
    return myAccountName;
  }

  public void setAccountName(String accountName) {
    myAccountName = accountName;
  }

  public String getImageName() {
    return myImageName;
  }

  public void setImageName(String imageName) {
    myImageName = imageName;
  }

  /** The Docker credentials of the data, or null when it uses another connection type. */
  public static DockerCredentialsHolder tryGetDockerCredentials(RemoteSdkAdditionalData<?> data) {
    Ref<DockerCredentialsHolder> result = Ref.create();
    data.switchOnConnectionType((DockerCredentialsCase)result::set);
    return result.get();
  }
}
