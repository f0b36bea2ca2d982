// Stand-in for the deployment plugin's CreateProjectModel: what the "new project from a server" wizard has gathered.
package com.jetbrains.plugins.webDeployment.actions.createproject;

import com.intellij.openapi.util.UserDataHolderBase;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

public class CreateProjectModel extends UserDataHolderBase {
  public String webPath;
  public String localPath;
  private WebServerConfig myServer;

  public WebServerConfig getServer() {
    return myServer;
  }

  public void setServer(WebServerConfig server) {
    myServer = server;
  }
}
