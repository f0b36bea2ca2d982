// Stand-in for the IDE platform's RemoteSdkCredentialsHolder: SSH credentials together with the
// remote SDK's properties.
package com.intellij.remote;

import com.intellij.util.PathMappingSettings;

import java.util.List;

public class RemoteSdkCredentialsHolder extends RemoteCredentialsHolder implements RemoteSdkCredentials {
  private static final String SSH_PREFIX = "ssh://";
  private final RemoteSdkPropertiesHolder myProperties;

  public RemoteSdkCredentialsHolder(String helpersDefaultDirName) {
    myProperties = new RemoteSdkPropertiesHolder(helpersDefaultDirName);
  }

  /** Whether an SDK home path names a remote interpreter: it carries a connection such as "ssh://...". */
  public static boolean isRemoteSdk(String path) {
    return path != null && path.contains("://");
  }

  // "ssh://user@host:22/usr/bin/php" gives "/usr/bin/php", as does Docker Compose's "docker-compose://[files]:service/usr/bin/php"
  // (the path follows the service); a path without a connection stays as is.
  public static String getInterpreterPathFromFullPath(String fullPath) {
    int scheme = fullPath.indexOf("://");
    if (scheme < 0) return fullPath;
    int slash = fullPath.indexOf('/', fullPath.startsWith("[", scheme + 3) ? fullPath.indexOf("]:", scheme + 3) : scheme + 3);
    return slash < 0 ? "" : fullPath.substring(slash);
  }

  @Override
  public String getFullInterpreterPath() {
    return SSH_PREFIX + (getUserName() == null ? "" : getUserName() + "@") + getHost() + ":" + getPort() + getInterpreterPath();
  }

  @Override public String getInterpreterPath() { return myProperties.getInterpreterPath(); }
  @Override public void setInterpreterPath(String interpreterPath) { myProperties.setInterpreterPath(interpreterPath); }
  @Override public String getHelpersPath() { return myProperties.getHelpersPath(); }
  @Override public void setHelpersPath(String helpersPath) { myProperties.setHelpersPath(helpersPath); }
  @Override public String getDefaultHelpersName() { return myProperties.getDefaultHelpersName(); }
  @Override public PathMappingSettings getPathMappings() { return myProperties.getPathMappings(); }
  @Override public void setPathMappings(PathMappingSettings pathMappings) { myProperties.setPathMappings(pathMappings); }
  @Override public boolean isHelpersVersionChecked() { return myProperties.isHelpersVersionChecked(); }
  @Override public void setHelpersVersionChecked(boolean checked) { myProperties.setHelpersVersionChecked(checked); }
  @Override public void setSdkId(String sdkId) { myProperties.setSdkId(sdkId); }
  @Override public String getSdkId() { return myProperties.getSdkId(); }
  @Override public boolean isValid() { return myProperties.isValid(); }
  @Override public void setValid(boolean valid) { myProperties.setValid(valid); }
  @Override public boolean isRunAsRootViaSudo() { return myProperties.isRunAsRootViaSudo(); }
  @Override public void setRunAsRootViaSudo(boolean runAsRootViaSudo) { myProperties.setRunAsRootViaSudo(runAsRootViaSudo); }
  @Override public void addRemoteRoot(String remoteRoot) { myProperties.addRemoteRoot(remoteRoot); }
  @Override public void clearRemoteRoots() { myProperties.clearRemoteRoots(); }
  @Override public List<String> getRemoteRoots() { return myProperties.getRemoteRoots(); }
  @Override public void setRemoteRoots(List<String> remoteRoots) { myProperties.setRemoteRoots(remoteRoots); }
  @Override public boolean isInitialized() { return myProperties.isInitialized(); }
  @Override public void setInitialized(boolean initialized) { myProperties.setInitialized(initialized); }
}
