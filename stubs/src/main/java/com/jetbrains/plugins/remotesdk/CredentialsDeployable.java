// Stand-in for the IDE platform's CredentialsDeployable: a deployment target made from credentials.
package com.jetbrains.plugins.remotesdk;

public class CredentialsDeployable {
}
