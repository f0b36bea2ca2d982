// Stand-in for the deployment plugin's AccessType: how a deployment server is reached.
package com.jetbrains.plugins.webDeployment.config;

public enum AccessType {
  FTP, SFTP, FTPS, LOCAL, MOUNT;

  public String getTitle() {
    return name();
  }
}
