// Stand-in for the deployment plugin's FileTransferConfig: how files reach a deployment server.
package com.jetbrains.plugins.webDeployment.config;

public class FileTransferConfig {
  private AccessType myAccessType = AccessType.SFTP;

  public AccessType getAccessType() {
    return myAccessType;
  }

  public void setAccessType(AccessType accessType) {
    myAccessType = accessType;
  }
}
