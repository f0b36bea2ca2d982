// Stand-in for the deployment plugin's FileTransferConfig: how files reach a deployment server.
package com.jetbrains.plugins.webDeployment.config;

public class FileTransferConfig {
  private AccessType myAccessType = AccessType.SFTP;
  private String myRootFolder = "";

  public AccessType getAccessType() {
    return myAccessType;
  }

  public void setAccessType(AccessType accessType) {
    myAccessType = accessType;
  }

  /** The local folder a mounted server is reached through; empty when none is set. */
  public String getMountedFolder() {
    return "";
  }

  public String getHost() {
    return "";
  }

  public int getPort() {
    return 22;
  }

  /** The folder on the server that its paths start from (for a local or mounted folder: that folder). */
  public String getRootFolder() {
    return myRootFolder;
  }

  public void setRootFolder(String rootFolder) {
    myRootFolder = rootFolder;
  }

  public boolean isUseKeyPair() {
    return false;
  }

  public AdvancedOptions getAdvancedOptions() {
    return new AdvancedOptions();
  }

  /** Options of a connection beyond host and credentials, at their defaults. */
  public static class AdvancedOptions {
    public boolean isPassiveMode() {
      return true;
    }

    public boolean isForceListCommand() {
      return false;
    }

    public String getControlEncoding() {
      return "UTF-8";
    }
  }
}
