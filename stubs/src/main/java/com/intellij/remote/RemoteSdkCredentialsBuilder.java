// Stand-in for the IDE platform's RemoteSdkCredentialsBuilder: copies credentials between holders.
package com.intellij.remote;

public final class RemoteSdkCredentialsBuilder {
  private RemoteSdkCredentialsBuilder() {
  }

  public static void copyCredentials(RemoteCredentials from, RemoteCredentialsHolder to) {
    to.setHost(from.getHost());
    to.setPort(from.getPort());
    to.setUserName(from.getUserName());
    to.setPassword(from.getPassword());
  }

  public static void copyRemoteSdkCredentials(RemoteSdkCredentials from, RemoteSdkCredentials to) {
    if (to instanceof RemoteCredentialsHolder) copyCredentials(from, (RemoteCredentialsHolder)to);
    to.setInterpreterPath(from.getInterpreterPath());
    to.setHelpersPath(from.getHelpersPath());
    to.setHelpersVersionChecked(from.isHelpersVersionChecked());
    to.setValid(from.isValid());
    to.setRunAsRootViaSudo(from.isRunAsRootViaSudo());
    to.setRemoteRoots(from.getRemoteRoots());
    to.setPathMappings(from.getPathMappings());
    to.setInitialized(from.isInitialized());
  }
}
