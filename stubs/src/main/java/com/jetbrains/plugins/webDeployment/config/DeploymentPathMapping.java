// Stand-in for the deployment plugin's DeploymentPathMapping: maps a local folder to a path on a deployment server
// and to a web path.
package com.jetbrains.plugins.webDeployment.config;

import com.jetbrains.plugins.webDeployment.DeploymentPathUtils;

public class DeploymentPathMapping {
  private final String myLocalPath;
  private final String myDeployPath;
  private final String myWebPath;

  public DeploymentPathMapping(String localPath, String deployPath, String webPath) {
    myLocalPath = localPath;
    myDeployPath = deployPath;
    myWebPath = webPath;
  }

  public String getLocalPath() {
    return myLocalPath;
  }

  public String getDeployPath() {
    return myDeployPath;
  }

  /** The server folder this mapping deploys to. */
  public WebServerConfig.RemotePath getFullDeployPath(WebServerConfig server) {
    return new WebServerConfig.RemotePath(myDeployPath);
  }

  public boolean isWebPathValid() {
    return myWebPath != null;
  }

  /** The server path of a local path under this mapping's local folder. */
  public WebServerConfig.RemotePath mapToDeployPath(String localPath, WebServerConfig server) {
    String rest = localPath.length() > myLocalPath.length() ? localPath.substring(myLocalPath.length()) : "";
    return new WebServerConfig.RemotePath(DeploymentPathUtils.join(myDeployPath, rest));
  }

  /** The web path of a local path under this mapping's local folder. */
  public String mapToWebPath(String localPath) {
    String rest = localPath.length() > myLocalPath.length() ? localPath.substring(myLocalPath.length()) : "";
    return DeploymentPathUtils.joinWebPath(myWebPath == null ? "" : myWebPath, rest);
  }
}
