// Stand-in for the IDE platform's DeploymentSourceType: a kind of deployment source.
package com.intellij.remoteServer.configuration.deployment;

public abstract class DeploymentSourceType<S extends DeploymentSource> {
}
