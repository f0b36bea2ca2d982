// Stand-in for the IDE platform's GroupedServersConfigManager: the deployment servers.
package com.jetbrains.plugins.webDeployment.config;

public class GroupedServersConfigManager {
}
