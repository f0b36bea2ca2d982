// Stand-in for the deployment plugin's PublishConfig: a project's deployment options and path mappings as the Deployment
// settings keep them in .idea/deployment.xml, component "PublishConfigData" (serverName: the default server): <serverData>
// <paths name="SERVER"><serverdata><mappings><mapping local=".." deploy=".." web=".."/>...</mappings></serverdata></paths>
// </serverData>.
package com.jetbrains.plugins.webDeployment.config;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import org.jdom.Element;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@State(name = "PublishConfigData", storages = @Storage("deployment.xml"))
public class PublishConfig implements Cloneable, PersistentStateComponent<Element> {
  /** The mappings of each server, by its name. */
  private final Map<String, List<DeploymentPathMapping>> myMappings = new HashMap<>();
  private String myDefaultServerName;
  private boolean myOverwriteAll = true;
  private boolean myStopOnFirstError;
  private int myFilePermissions = -1;
  private int myFolderPermissions = -1;

  public static PublishConfig getInstance(Project project) {
    PublishConfig config = new PublishConfig();
    com.intellij.openapi.components.impl.stores.ComponentStore.loadState(config, project);
    return config;
  }

  @Override
  public Element getState() {
    return null;
  }

  @Override
  public void loadState(Element state) {
    myDefaultServerName = state.getAttributeValue("serverName");
    Element serverData = state.getChild("serverData");
    if (serverData == null) return;
    for (Object paths : serverData.getChildren("paths")) {
      List<DeploymentPathMapping> mappings = new ArrayList<>();
      Element mappingsElement = ((Element)paths).getChild("serverdata") == null ? null
                                : ((Element)paths).getChild("serverdata").getChild("mappings");
      for (Object mapping : mappingsElement == null ? List.of() : mappingsElement.getChildren("mapping")) {
        Element m = (Element)mapping;
        mappings.add(new DeploymentPathMapping(m.getAttributeValue("local"), m.getAttributeValue("deploy", "/"), m.getAttributeValue("web")));
      }
      myMappings.put(((Element)paths).getAttributeValue("name"), mappings);
    }
  }

  private List<DeploymentPathMapping> mappings(WebServerConfig server) {
    return myMappings.getOrDefault(server != null ? server.getName() : myDefaultServerName, List.of());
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

  /** Id and name of the default server; nulls where none is set. */
  public Pair<String, String> getDefaultServerIdAndName() {
    WebServerConfig server = findDefaultServer();
    return server == null ? Pair.create(null, null) : Pair.create(server.getId(), server.getName());
  }

  public List<DeploymentPathMapping> getPathMappings(String serverId) {
    return new ArrayList<>(mappings(WebServersConfigManager.getInstance().findServer(serverId)));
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

  /** The default deployment server, or null where none is set. */
  public WebServerConfig findDefaultServer() {
    for (WebServerConfig server : WebServersConfigManager.getInstance().getServers(true)) {
      if (server.getName().equals(myDefaultServerName)) return server;
    }
    return null;
  }

  /** The mapping whose local folder holds the path most closely, with the path it was found for. */
  public Pair<DeploymentPathMapping, String> getNearestMappingForLocal(String localPath, boolean a, boolean b, boolean needWebPath,
                                                                     WebServerConfig server) {
    DeploymentPathMapping best = null;
    if (localPath != null) {
      for (DeploymentPathMapping m : mappings(server)) {
        if (needWebPath && !m.isWebPathValid()) continue;
        if (localPath.startsWith(m.getLocalPath()) && (best == null || m.getLocalPath().length() > best.getLocalPath().length())) {
          best = m;
        }
      }
    }
    return Pair.create(best, localPath);
  }

  /** The URL of a local path on the server (the server's URL with the mapped web path), or null when no mapping with a web
   * path holds it. */
  public String mapToWebPath(String localPath, WebServerConfig server) {
    DeploymentPathMapping m = getNearestMappingForLocal(localPath, false, true, true, server).getFirst();
    return m == null ? null : server == null ? m.mapToWebPath(localPath)
                                             : com.jetbrains.plugins.webDeployment.DeploymentPathUtils.joinWebPath(server.getUrl(), m.mapToWebPath(localPath));
  }


  /** The servers that have a mapping for all the local paths, the default server first. */
  public java.util.Collection<WebServerConfig> findSuitableServers(List<String> localPaths, boolean a, boolean b, boolean c) {
    List<WebServerConfig> result = new ArrayList<>();
    for (WebServerConfig server : WebServersConfigManager.getInstance().getServers(true)) {
      if (!localPaths.stream().allMatch(path -> getNearestMappingForLocal(path, a, b, false, server).getFirst() != null)) continue;
      if (server.getName().equals(myDefaultServerName)) result.add(0, server);
      else result.add(server);
    }
    return result;
  }

  /** Whether the server path is marked excluded for the server; no paths are excluded here. */
  public static boolean isRemotePathExcluded(WebServerConfig.RemotePath path, WebServerConfig server, PublishConfig config) {
    return false;
  }
}
