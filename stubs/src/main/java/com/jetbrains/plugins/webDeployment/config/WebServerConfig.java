// Stand-in for the deployment plugin's WebServerConfig: a deployment server, its level and how files
// reach it.
package com.jetbrains.plugins.webDeployment.config;

public class WebServerConfig {
  private boolean myProjectLevel;
  private final FileTransferConfig myFileTransferConfig = new FileTransferConfig();

  public boolean isProjectLevel() {
    return myProjectLevel;
  }

  public void setProjectLevel(boolean projectLevel) {
    myProjectLevel = projectLevel;
  }

  public FileTransferConfig getFileTransferConfig() {
    return myFileTransferConfig;
  }

  // A path on the deployment server.
  public static class RemotePath {
    public final String path;

    public RemotePath(String path) {
      this.path = path;
    }
  }
}
