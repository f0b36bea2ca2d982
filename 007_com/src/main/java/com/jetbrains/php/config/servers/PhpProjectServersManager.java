/*
 * Persists the shared PHP server configurations in the project-level php.xml file as a "root"
 * element holding a "servers" child. The server list itself and the per-server XML conversion live
 * in PhpServersWorkspaceStateComponent, which the constructor fetches for the project. getState
 * writes each shared server through that component, and loadState hands the "servers" child back
 * to it with the shared flag set.
 */
package com.jetbrains.php.config.servers;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.util.PathMappingSettings;

import java.util.List;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(
  name = "PhpProjectServersManager",
  storages = @Storage("php.xml")
)
public class PhpProjectServersManager implements PersistentStateComponent<Element> {
  private PhpServersWorkspaceStateComponent myManager;
  /**
   * Accepts a mapping exactly when the workspace component's not-inside-project condition rejects
   * it; it is passed to serialization for every shared server.
   */
  public final Condition<PathMappingSettings.PathMapping> myInsideProject = new Condition<PathMappingSettings.PathMapping>() {
    @Override
    public boolean value(PathMappingSettings.PathMapping mapping) {
      return !myManager.getNotInsideProjectCondition().value(mapping);
    }
  };

  public PhpProjectServersManager(Project project) {
    myManager = PhpServersWorkspaceStateComponent.getInstance(project);
  }

  public static PhpProjectServersManager getInstance(@NotNull final Project project) {
    return ServiceManager.getService(project, PhpProjectServersManager.class);
  }

  @Nullable
  @Override
  public Element getState() {
    Element root = new Element("root");
    // The true argument selects only the servers marked as shared.
    List<PhpServer> shared = myManager.getPhpServerConfigurations(true);
    if (shared.isEmpty()) {
      // With no shared servers an empty root with no "servers" child is still returned.
      return root;
    }
    Element servers = new Element("servers");
    for (final PhpServer config : shared) {
      myManager.serializeServerConfiguration(config, myInsideProject, servers);
    }
    root.addContent(servers);
    return root;
  }

  @Override
  public void loadState(Element state) {
    final Element rootElement = state.getChild("servers");
    // A state without a "servers" child, such as the empty root above, leaves the loaded servers
    // unchanged.
    if (rootElement != null) {
      myManager.loadServers(rootElement, true);
    }
  }
}
