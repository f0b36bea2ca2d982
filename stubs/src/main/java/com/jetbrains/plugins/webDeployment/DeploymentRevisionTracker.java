// Stand-in for the deployment plugin's DeploymentRevisionTracker: records which file revisions were deployed; DEAF records nothing.
package com.jetbrains.plugins.webDeployment;

public class DeploymentRevisionTracker {
  public static final DeploymentRevisionTracker DEAF = new DeploymentRevisionTracker();
}
