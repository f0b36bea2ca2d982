// Stand-in for the deployment plugin's PublishConfig: a project's deployment options and path mappings (none here).
package com.jetbrains.plugins.webDeployment.config;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class PublishConfig implements Cloneable {
  private final List<DeploymentPathMapping> myMappings = new ArrayList<>();
  private boolean myOverwriteAll = true;
  private boolean myStopOnFirstError;
  private int myFilePermissions = -1;
  private int myFolderPermissions = -1;

  public static PublishConfig getInstance(Project project) {
    return new PublishConfig();
  }

  /** When changed files go to the default server. */
  public enum AutoUploadState {
    ALWAYS("Always"), ON_EXPLICIT_SAVE("On explicit save action"), NEVER("Never");

    private final String myPresentableName;

    AutoUploadState(String presentableName) {
      myPresentableName = presentableName;
    }

    public String getPresentableName() {
      return myPresentableName;
    }
  }

  /** Whether to ask before a newer remote file is overwritten. */
  public enum OverwritePrompt {
    NONE, TIMESTAMP, CONTENT
  }

  /** Id and name of the default server; there is none here. */
  public Pair<String, String> getDefaultServerIdAndName() {
    return Pair.create(null, null);
  }

  public List<DeploymentPathMapping> getPathMappings(String serverId) {
    return new ArrayList<>(myMappings);
  }

  public List<ExcludedPath> getExcludedPaths(String serverId) {
    return new ArrayList<>();
  }

  public AutoUploadState getAutoUploadState() {
    return AutoUploadState.NEVER;
  }

  public boolean isAutoUploadExternalChanges() {
    return false;
  }

  public boolean isDeleteMissingItems() {
    return false;
  }

  public OverwritePrompt getPromptOnRemoteOverwrite() {
    return OverwritePrompt.TIMESTAMP;
  }

  @Override
  public PublishConfig clone() {
    try {
      return (PublishConfig)super.clone();
    }
    catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  public void setOverwriteAll(boolean overwriteAll) {
    myOverwriteAll = overwriteAll;
  }

  public void setStopOnFirstError(boolean stopOnFirstError) {
    myStopOnFirstError = stopOnFirstError;
  }

  public void setFilePermissions(int permissions) {
    myFilePermissions = permissions;
  }

  public void setFolderPermissions(int permissions) {
    myFolderPermissions = permissions;
  }

  /** The default deployment server; none is set up here. */
  public WebServerConfig findDefaultServer() {
    return null;
  }

  /** The mapping whose local folder holds the path most closely, with the path it was found for. */
  public Pair<DeploymentPathMapping, String> getNearestMappingForLocal(String localPath, boolean a, boolean b, boolean needWebPath,
                                                                     WebServerConfig server) {
    DeploymentPathMapping best = null;
    if (localPath != null) {
      for (DeploymentPathMapping m : myMappings) {
        if (needWebPath && !m.isWebPathValid()) continue;
        if (localPath.startsWith(m.getLocalPath()) && (best == null || m.getLocalPath().length() > best.getLocalPath().length())) {
          best = m;
        }
      }
    }
    return Pair.create(best, localPath);
  }

  /** The web path of a local path, or null when no mapping with a web path holds it. */
  public String mapToWebPath(String localPath, WebServerConfig server) {
    DeploymentPathMapping m = getNearestMappingForLocal(localPath, false, true, true, server).getFirst();
    return m == null ? null : m.mapToWebPath(localPath);
  }


  /** The servers that have a mapping for all the local paths; none here, as no servers are set up. */
  public java.util.Collection<WebServerConfig> findSuitableServers(List<String> localPaths, boolean a, boolean b, boolean c) {
    return java.util.Collections.emptyList();
  }

  /** Whether the server path is marked excluded for the server; no paths are excluded here. */
  public static boolean isRemotePathExcluded(WebServerConfig.RemotePath path, WebServerConfig server, PublishConfig config) {
    return false;
  }
}
