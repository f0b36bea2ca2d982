// Stand-in for the IDE platform's DeploymentPathUtils: maps deployment paths.
package com.jetbrains.plugins.webDeployment;

public final class DeploymentPathUtils {
}
