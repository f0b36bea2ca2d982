// Stand-in for the Docker plugin's DockerComposeCredentialsHolder: an interpreter run in a service of
// compose files, on a Docker server account named in the settings.
package com.intellij.docker.remote;

import java.util.ArrayList;
import java.util.List;

public class DockerComposeCredentialsHolder {
  private String myAccountName;
  private String myComposeServiceName;
  private List<String> myComposeFilePaths = new ArrayList<>();

  public String getAccountName() {
    return myAccountName;
  }

  public void setAccountName(String accountName) {
    myAccountName = accountName;
  }

  public String getComposeServiceName() {
    return myComposeServiceName;
  }

  public void setComposeServiceName(String composeServiceName) {
    myComposeServiceName = composeServiceName;
  }

  public List<String> getComposeFilePaths() {
    return myComposeFilePaths;
  }

  public void setComposeFilePaths(List<String> composeFilePaths) {
    myComposeFilePaths = composeFilePaths;
  }
}
