/*
 * Stores PHP server definitions in the project workspace file as a JDOM tree and rebuilds them
 * from it. Servers live in one list, and a separate map from id to a shared flag decides how each
 * one is written. A server that is not shared is written in full. A shared server is written only
 * as its id plus those path mappings whose local root lies outside project content. On loadState
 * those mapping-only entries are parked by id, and a later loadServers call with the shared
 * definitions appends them back onto the matching shared servers.
 */
package com.jetbrains.php.config.servers;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.PathMappingSettings.PathMapping;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.xmlb.SerializationFilter;
import com.intellij.util.xmlb.SkipDefaultValuesSerializationFilters;
import com.intellij.util.xmlb.XmlSerializer;
import com.intellij.util.xmlb.annotations.AbstractCollection;

import gnu.trove.THashMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(
  name = "PhpServers",
  storages = {
    @Storage("$WORKSPACE_FILE$")
  }
)
public class PhpServersWorkspaceStateComponent implements PersistentStateComponent<Element> {
  private static final Logger LOG = Logger.getInstance("#com.jetbrains.php.config.servers.PhpServersWorkspaceStateComponent");
  // Omits properties still at their default values, for both servers and mappings.
  private static final SerializationFilter myFilter = new SkipDefaultValuesSerializationFilters();
  private static final String SHARED_SERVER = "shared_server";
  private Project myProject;
  private List<PhpServer> myServers = new ArrayList<>();
  // Maps a server id to whether that server is shared; an id missing from the map counts as not
  // shared.
  private final Map<String, Boolean> mySharedConfigurations = new THashMap<>();
  // Parks the out-of-project mappings of shared servers by id until loadServers applies them;
  // loadState clears this map and refills it.
  private Map<String, List<PathMapping>> myLibraryPathMappingsForShared = new THashMap<>();
  // True only when the local root resolves to an existing file outside project content; a root
  // that cannot be found gives false, so that mapping is dropped whenever this filter is applied.
  public final Condition<PathMapping> myOutsideProject = new Condition<PathMapping>() {
    public boolean value(final PathMapping pathMapping) {
      VirtualFile file = LocalFileSystem.getInstance().findFileByPath(pathMapping.getLocalRoot());
      return file!=null && !ProjectRootManager.getInstance(myProject).getFileIndex().isInContent(file);
    }
  };

  public PhpServersWorkspaceStateComponent(Project project) {
    myProject = project;
  }

  public Project getProject() {
    return myProject;
  }

  public static PhpServersWorkspaceStateComponent getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, PhpServersWorkspaceStateComponent.class);
  }

  // Without a surrounding tag, each server is written directly as its own element rather than
  // inside a wrapper.
  @AbstractCollection(surroundWithTag = false, elementTag = "servers")
  public List<PhpServer> getServers() {
    return myServers;
  }

  public void setServers(@NotNull List<PhpServer> servers) {
    myServers = servers;
  }

  public Condition<PathMapping> getNotInsideProjectCondition() {
    return myOutsideProject;
  }

  @Override
  public Element getState() {
    final Element root = new Element("root");
    final Element servers = new Element("servers");
    for (PhpServer server :myServers) {
      if (isConfigurationShared(server)) {
        // Shared servers keep only their mappings outside project content in the workspace.
        final Element sharedElement = new Element(SHARED_SERVER);
        sharedElement.setAttribute("id", server.getId());
        // The shared_server element is added even when no mapping passes the filter, so the id is
        // still written on its own.
        serializePathMappings(server, myOutsideProject, sharedElement, servers);
      }
      else {
        // A null filter writes every serialized mapping of a server that is not shared.
        serializeServerConfiguration(server, null, servers);
      }
    }
    root.addContent(servers);
    return root;
  }

  public void serializeServerConfiguration(@NotNull PhpServer server, @Nullable Condition<PathMapping> mappingsFilter, @NotNull Element parent) {
    final Element serverElement = XmlSerializer.serialize(server, myFilter);
    serializePathMappings(server, mappingsFilter, serverElement, parent);
  }

  public void serializePathMappings(@NotNull PhpServer server, @Nullable Condition<PathMapping> mappingsFilter,
                                    @NotNull Element serverElement, @NotNull Element parent) {
    // ContainerUtil.filter builds a new list, so the server's own mapping list is only read here.
    final List<PathMapping> mappings = mappingsFilter == null ? server.getSerializedMappings() : ContainerUtil.filter(server.getSerializedMappings(), mappingsFilter);
    // With no mappings, no path_mappings child is written; on load, deserializePathMappings then
    // returns null and the server's serialized mappings are left as deserialized.
    if(!mappings.isEmpty()) {
      final Element mappingsRoot = new Element("path_mappings");
      for (PathMapping mapping : mappings) {
        final Element mappingElement = XmlSerializer.serialize(mapping, myFilter);
        mappingsRoot.addContent(mappingElement);
      }
      serverElement.addContent(mappingsRoot);
    }
    parent.addContent(serverElement);
  }

  @Override
  public void loadState(final Element element) {
    // Drops parked mappings and servers that are not shared, but keeps shared servers already
    // loaded, so a workspace reload does not discard them.
    clear(false);
    final Element rootElement = extractServerRootElement(element);

    if(rootElement != null) {
      final List<Element> serverElements = (List<Element>)rootElement.getChildren("server");
      if(serverElements != null) {
        for(Element serverElement : serverElements) {
          final PhpServer server = deserializeServerConfiguration(serverElement);
          if(server != null) {
            addServer(server, false);
          }
        }
      }

      final List<Element> sharedServerElements = (List<Element>)rootElement.getChildren(SHARED_SERVER);
      // Entries with a missing or empty id are skipped, as are entries without path_mappings; a
      // later entry with the same id replaces the earlier parked list.
      for (Element serverElement : sharedServerElements) {
        final Attribute id = serverElement.getAttribute("id");
        if(id != null && StringUtil.isNotEmpty(id.getValue())) {
          final List<PathMapping> mappings = deserializePathMappings(serverElement);
          if(mappings != null) {
            myLibraryPathMappingsForShared.put(id.getValue(), mappings);
          }
        }
      }
    }
  }

  public void loadServers(@NotNull final Element rootElement, boolean isShared) {
    // In shared mode, old shared servers are only flagged as not shared and stay in the list.
    // addServer then replaces any with the same id, parking their out-of-project mappings. Old
    // shared servers whose id is absent from the new element stay as servers that are not shared.
    removeConfigurations(isShared);
    for (Element serverElement : (Iterable<Element>)rootElement.getChildren("server")) {
      final PhpServer server = deserializeServerConfiguration(serverElement);
      if (server != null) {
        addServer(server, isShared);
      }
    }

    // add the separately kept library mappings to the shared servers
    for (PhpServer server : myServers) {
      if (isConfigurationShared(server)) {
        // Removing the parked list means each list is applied to a server at most once.
        final List<PathMapping> libraryMappings = myLibraryPathMappingsForShared.remove(server.getId());
        if (libraryMappings != null && !libraryMappings.isEmpty()) {
          List<PathMapping> projectPathMappings = server.getMappings();
          if (projectPathMappings == null) {
            projectPathMappings = ContainerUtil.newArrayList();
          }
          projectPathMappings.addAll(libraryMappings);
        }
      }
    }
  }

  /**
   * Reads a server and the path mappings written by {@link #serializePathMappings(PhpServer, Condition, Element, Element)}
   * as its serialized mappings.
   */
  @Nullable
  public PhpServer deserializeServerConfiguration(@NotNull Element serverElement) {
    // Returns null if deserialization yields nothing, so callers skip that element.
    final PhpServer server = XmlSerializer.deserialize(serverElement, PhpServer.class);
    if(server == null) {
      return null;
    }
    final List<PathMapping> mappings = deserializePathMappings(serverElement);
    if (mappings != null) {
      server.setSerializedMappings(mappings);
    }
    return server;
  }

  @Nullable
  private List<PathMapping> deserializePathMappings(@NotNull Element serverElement) {
    // Returns null without a path_mappings child, but a possibly empty list once that child
    // exists.
    Element mappingRoot = serverElement.getChild("path_mappings");
    if(mappingRoot != null) {
      final List<Element> mappingElements = extractMappings(mappingRoot);
      if(mappingElements != null) {
        List<PathMapping> mappings = new ArrayList<>();
        for (Element mappingElement : mappingElements) {
          // Both the underscore and the hyphen attribute names are read; a mapping lacking either
          // the local or the remote side is skipped.
          Attribute localPath = mappingElement.getAttribute("local_path");
          if(localPath == null) {
            localPath = mappingElement.getAttribute("local-root");
          }
          Attribute remotePath = mappingElement.getAttribute("remote_path");
          if(remotePath == null) {
            remotePath = mappingElement.getAttribute("remote-root");
          }

          if(localPath != null && remotePath != null) {
            mappings.add(new PathMapping(localPath.getValue(), remotePath.getValue()));
          }
        }
        return mappings;
      }
    }
    return null;
  }

  public void addServer(@NotNull PhpServer server, boolean isShared) {
    for (Iterator<PhpServer> iterator = myServers.iterator(); iterator.hasNext(); ) {
      final PhpServer phpServer = iterator.next();
      // Every existing entry with this id is removed, not just the first, and the new server is
      // then appended at the end of the list.
      if (StringUtil.equals(phpServer.getId(), server.getId())) {
        if (isShared) {
          LOG.info("Replacing existing server with the shared one with the same id");
          // When the old server equals the new one, nothing is parked, so any out-of-project
          // mappings parked earlier for this id are kept.
          if (!phpServer.equals(server)) {
            // keep the out-of-project mappings of the replaced server
            myLibraryPathMappingsForShared.put(phpServer.getId(), ContainerUtil.filter(phpServer.getMappings(), myOutsideProject));
          }
        }
        else {
          LOG.warn("Trying to create server '" + server.getName() + "' when another one with the same id exists");
        }
        iterator.remove();
      }
    }
    myServers.add(server);
    // Overwrites any earlier flag for this id, so the id's shared state follows the most recent
    // add.
    mySharedConfigurations.put(server.getId(), isShared);
  }

  @Nullable
  protected List<Element> extractMappings(@NotNull final Element mappings) {
    // Children named path_mapping take precedence; the mapping children are read only when none of
    // those exist.
    final List<Element> oldMappings = (List<Element>) mappings.getChildren("path_mapping");
    if(oldMappings != null && !oldMappings.isEmpty()) {
      return oldMappings;
    } else {
      return (List<Element>) mappings.getChildren("mapping");
    }
  }

  @Nullable
  protected Element extractServerRootElement(@NotNull Element element) {
    // An option child named servers is preferred over a plain servers child. Null is returned when
    // neither exists, and loadState then loads nothing.
    final List<Element> options = (List<Element>)element.getChildren("option");
    for (Element option : options) {
      Attribute name = option.getAttribute("name");
      if(name != null && name.getValue().equals("servers")) {
        return option;
      }
    }
    return element.getChild("servers");
  }

  @NotNull
  public List<PhpServer> getPhpServerConfigurations(boolean isShared) {
    List<PhpServer> result = null;
    for (PhpServer configuration : myServers) {
      if (isConfigurationShared(configuration) == isShared) {
        // The list is created only on the first match; notNullize turns the no-match case into an
        // empty list.
        if (result == null) result = new SmartList<PhpServer>();
        result.add(configuration);
      }
    }
    return ContainerUtil.notNullize(result);
  }

  public boolean isConfigurationShared(@NotNull PhpServer server) {
    final Boolean shared = mySharedConfigurations.get(server.getId());
    return shared == null ? false : shared.booleanValue();
  }

  public void setConfigurationShared(@NotNull PhpServer configuration, boolean shared) {
    // The map is written only when the flag actually changes.
    if (isConfigurationShared(configuration) != shared) {
      mySharedConfigurations.put(configuration.getId(), shared);
    }
  }

  private void clear(boolean clearSharedConfigurations) {
    // True empties the list and both maps; false keeps shared servers and their flags but drops
    // parked mappings.
    if (clearSharedConfigurations) {
      myServers.clear();
      mySharedConfigurations.clear();
      myLibraryPathMappingsForShared.clear();
    }
    else {
      myLibraryPathMappingsForShared.clear();
      removeConfigurations(false);
    }
  }

  public void removeConfigurations(boolean isShared) {
    for (Iterator<PhpServer> it = myServers.iterator(); it.hasNext(); ) {
      final PhpServer server = it.next();
      // In shared mode, matching servers keep their place in the list with the flag set to false.
      // Otherwise, matching servers are removed from both the list and the map.
      if (isConfigurationShared(server) == isShared) {
        if (isShared) {
          mySharedConfigurations.put(server.getId(), false);
        }
        else {
          it.remove();
          mySharedConfigurations.remove(server.getId());
        }
      }
    }
  }
}
