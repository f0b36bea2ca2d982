// Stand-in for the IDE platform's DeploymentConfigurable: the deployment settings page.
package com.jetbrains.plugins.webDeployment.ui.config;

public class DeploymentConfigurable {
}
