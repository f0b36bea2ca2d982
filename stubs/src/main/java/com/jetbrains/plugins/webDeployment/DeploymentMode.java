// Stand-in for the deployment plugin's DeploymentMode: why a transfer runs.
package com.jetbrains.plugins.webDeployment;

public enum DeploymentMode {
  CUSTOM
}
