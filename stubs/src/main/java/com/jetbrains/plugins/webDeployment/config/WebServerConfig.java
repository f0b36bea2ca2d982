// Stand-in for the deployment plugin's WebServerConfig: a deployment server, its level and how files
// reach it.
package com.jetbrains.plugins.webDeployment.config;

public class WebServerConfig {
  private boolean myProjectLevel;
  private String myId = "";
  private String myName = "";
  private String myUrl = "";
  private final FileTransferConfig myFileTransferConfig = new FileTransferConfig();

  public WebServerConfig() {
  }

  /** A server as the Deployment settings store it (see WebServersConfigManager). */
  WebServerConfig(String id, String name, String url) {
    myId = id;
    myName = name;
    myUrl = url;
  }

  public boolean isProjectLevel() {
    return myProjectLevel;
  }

  public void setProjectLevel(boolean projectLevel) {
    myProjectLevel = projectLevel;
  }

  public String getId() {
    return myId;
  }

  public String getName() {
    return myName;
  }

  public String getUrl() {
    return myUrl;
  }

  /** Whether files must be copied to reach the server (not so for a server on the local folders). */
  public boolean needsTransfer() {
    return myFileTransferConfig.getAccessType() != AccessType.LOCAL;
  }

  public String getPresentablePath(RemotePath path) {
    return path.path;
  }

  /** A quick check of the settings; null when they are fine. */
  public String validateFast() {
    return myUrl.isEmpty() ? "Web server URL is not specified" : null;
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
