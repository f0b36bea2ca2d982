// Stand-in for the deployment plugin's WebServersConfigManager: the deployment servers as the Deployment settings keep
// them, the application's (options/webServers.xml) and those of the open projects (.idea/webServers.xml), in the component
// "WebServers": <option name="servers"><webServer id=".." name=".." url=".."><fileTransfer accessType="LOCAL"
// rootFolder=".."/></webServer>...</option> (accessType one of AccessType's names; LOCAL is a local or mounted folder).
package com.jetbrains.plugins.webDeployment.config;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.components.impl.stores.ComponentStore;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import org.jdom.Element;

import java.util.ArrayList;
import java.util.List;

public class WebServersConfigManager {
  private static final WebServersConfigManager INSTANCE = new WebServersConfigManager();

  public static WebServersConfigManager getInstance() {
    return INSTANCE;
  }

  public static WebServersConfigManager getInstance(Project project) {
    return INSTANCE;
  }

  public WebServerConfig findServer(String id) {
    for (WebServerConfig server : getServers(true)) {
      if (server.getId().equals(id)) return server;
    }
    return null;
  }

  public List<WebServerConfig> getServers(boolean includeInvisible) {
    List<WebServerConfig> servers = new ArrayList<>(stored(null));
    for (Project project : ProjectManager.getInstance().getOpenProjects()) servers.addAll(stored(project));
    return servers;
  }

  /** The servers stored for the project (null: for the application), as they are stored now. */
  private static List<WebServerConfig> stored(Project project) {
    Stored stored = new Stored(project != null);
    ComponentStore.loadState(stored, project);
    return stored.myServers;
  }

  @State(name = "WebServers", storages = @Storage("webServers.xml"))
  private static final class Stored implements PersistentStateComponent<Element> {
    private final boolean myProjectLevel;
    private final List<WebServerConfig> myServers = new ArrayList<>();

    Stored(boolean projectLevel) {
      myProjectLevel = projectLevel;
    }

    @Override
    public Element getState() {
      return null;
    }

    @Override
    public void loadState(Element state) {
      for (Object option : state.getChildren("option")) {
        for (Object child : ((Element)option).getChildren("webServer")) {
          Element server = (Element)child;
          Element transfer = server.getChild("fileTransfer");
          WebServerConfig config = new WebServerConfig(server.getAttributeValue("id"), server.getAttributeValue("name"),
                                                       server.getAttributeValue("url", ""));
          config.setProjectLevel(myProjectLevel);
          if (transfer != null) {
            config.getFileTransferConfig().setAccessType(AccessType.valueOf(transfer.getAttributeValue("accessType", "SFTP")));
            config.getFileTransferConfig().setRootFolder(transfer.getAttributeValue("rootFolder", ""));
          }
          myServers.add(config);
        }
      }
    }
  }
}
