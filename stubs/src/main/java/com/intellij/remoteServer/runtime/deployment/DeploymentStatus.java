// Stand-in for the IDE platform's DeploymentStatus: the state shown for a deployment node.
package com.intellij.remoteServer.runtime.deployment;

import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;

public class DeploymentStatus {
  /**
   * In this stub every constant has a null icon, unlike the platform, where these statuses carry
   * icons.
   */
  public static final DeploymentStatus DEPLOYED = new DeploymentStatus(null, "Deployed", false);
  public static final DeploymentStatus NOT_DEPLOYED = new DeploymentStatus(null, "Not deployed", false);
  public static final DeploymentStatus DEPLOYING = new DeploymentStatus(null, "Deploying", true);
  public static final DeploymentStatus UNDEPLOYING = new DeploymentStatus(null, "Undeploying", true);

  private final Icon myIcon;
  private final String myPresentableText;
  private final boolean myTransition;

  public DeploymentStatus(Icon icon, @NotNull String presentableText, boolean transition) {
    myIcon = icon;
    myPresentableText = presentableText;
    myTransition = transition;
  }

  public Icon getIcon() {
    return myIcon;
  }

  public @NotNull String getPresentableText() {
    return myPresentableText;
  }

  public boolean isTransition() {
    return myTransition;
  }
}
