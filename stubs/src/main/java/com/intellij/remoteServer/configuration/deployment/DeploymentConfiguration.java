// Stand-in for the IDE platform's DeploymentConfiguration: the settings of one deployment.
package com.intellij.remoteServer.configuration.deployment;

public abstract class DeploymentConfiguration {
}
