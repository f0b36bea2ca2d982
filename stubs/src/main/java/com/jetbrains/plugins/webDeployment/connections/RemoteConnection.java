// Stand-in for the IDE platform's RemoteConnection: an open connection to a deployment server.
package com.jetbrains.plugins.webDeployment.connections;

public class RemoteConnection {
}
