/*
 * Saves the project's shared PHP server configurations as project-level XML, using the workspace
 * state component that the constructor fetches for the project to list, serialize and load
 * servers. getState wraps the serialized servers in a "servers" child of a "root" element, and
 * loadState reads that same child back. The myInsideProject condition is passed to each server's
 * serialization and is the negation of the component's not-inside-project condition.
 */
package com.jetbrains.php.config.servers;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.components.StorageScheme;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.util.PathMappingSettings.PathMapping;

import java.util.List;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(
  name = "PhpProjectServersManager",
  storages = {
    @Storage(file = "$PROJECT_FILE$"),
    @Storage(file = "$PROJECT_CONFIG_DIR$/php.xml", scheme = StorageScheme.DIRECTORY_BASED)
  }
)

public class PhpProjectServersManager implements PersistentStateComponent<Element> {

  private PhpServersWorkspaceStateComponent myManager;

  public PhpProjectServersManager(Project project) {
    myManager = PhpServersWorkspaceStateComponent.getInstance(project);
  }

  public static PhpProjectServersManager getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, PhpProjectServersManager.class);
  }

  @Nullable
  @Override
  public Element getState() {
    Element root = new Element("root");

    // The true flag matches the one loadState passes to loadServers, so the same set of servers is
    // written here and read back there.
    List<PhpServer> shared = myManager.getPhpServerConfigurations(true);

    // When the list is empty, the root has no "servers" child, so loadState on that output finds
    // nothing and loads nothing.
    if (shared.isEmpty()) {
      return root;
    }

    Element servers = new Element("servers");

    for (PhpServer server : shared) {
      myManager.serializeServerConfiguration(server, myInsideProject, servers);
    }

    root.addContent(servers);

    return root;
  }

  @Override
  public void loadState(Element state) {
    Element rootElement = state.getChild("servers");
    if (rootElement != null) {
      myManager.loadServers(rootElement, true);
    }
  }

  // This initializer runs before the constructor sets myManager, which works only because
  // myManager is read inside value, when the condition is called.
  public final Condition<PathMapping> myInsideProject = new Condition<PathMapping>() {
    @Override
    public boolean value(PathMapping mapping) {
      return !myManager.getNotInsideProjectCondition().value(mapping);
    }
  };
}
