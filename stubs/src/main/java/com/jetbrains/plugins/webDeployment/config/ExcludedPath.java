// Stand-in for the deployment plugin's ExcludedPath: a local or server path left out of deployment.
package com.jetbrains.plugins.webDeployment.config;

public class ExcludedPath {
  private final String myPath;

  public ExcludedPath(String path) {
    myPath = path;
  }

  public String getPath() {
    return myPath;
  }
}
