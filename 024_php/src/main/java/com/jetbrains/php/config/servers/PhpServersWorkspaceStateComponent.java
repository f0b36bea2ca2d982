/*
 * Persists the project's PHP servers in the workspace file as a JDOM element tree and rebuilds
 * them on load. getState writes a root element holding one "servers" element, where each
 * serialized server may carry a "path_mappings" child. loadState clears the list, finds the
 * servers container, then deserializes each server and its mappings. Path mappings are read under
 * either of two attribute spellings and two child tag names.
 */
package com.jetbrains.php.config.servers;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.util.PathMappingSettings;
import com.intellij.util.xmlb.SerializationFilter;
import com.intellij.util.xmlb.SkipDefaultValuesSerializationFilters;
import com.intellij.util.xmlb.XmlSerializer;
import com.intellij.util.xmlb.annotations.AbstractCollection;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(name = "PhpServers", storages = @Storage(file = "$WORKSPACE_FILE$"))
public class PhpServersWorkspaceStateComponent implements PersistentStateComponent<Element> {
  /**
   * Skips values equal to their defaults, so only non-default server and mapping fields reach the
   * file.
   */
  private static final SerializationFilter myFilter = new SkipDefaultValuesSerializationFilters();
  /**
   * setServers replaces this reference as given, and getServers returns this same list, so callers
   * share it.
   */
  private List<PhpServer> myServers = new ArrayList<>();

  @AbstractCollection(surroundWithTag = false, elementTag = "servers")
  public List<PhpServer> getServers() {
    return myServers;
  }

  public void setServers(@NotNull List<PhpServer> servers) {
    myServers = servers;
  }

  @Override
  public Element getState() {
    Element root = new Element("root");

    // With no servers the root stays empty, and a later loadState finds no container and leaves
    // the list empty.
    if (myServers.isEmpty()) {
      return root;
    }

    Element element = new Element("servers");

    for (PhpServer server : myServers) {
      Element serverElement = XmlSerializer.serialize(server, myFilter);
      // Mappings are written as a separate "path_mappings" child, each serialized with the same
      // filter; an empty list adds no child.
      List<PathMappingSettings.PathMapping> mappings = server.getSerializedMappings();
      if (!mappings.isEmpty()) {
        Element mappingsRoot = new Element("path_mappings");
        for (PathMappingSettings.PathMapping mapping : mappings) {
          Element mappingElement = XmlSerializer.serialize(mapping, myFilter);
          mappingsRoot.addContent(mappingElement);
        }
        serverElement.addContent(mappingsRoot);
      }

      element.addContent(serverElement);
    }

    root.addContent(element);

    return root;
  }

  @Override
  public void loadState(Element element) {
    myServers = new ArrayList<>();
    Element rootElement = extractServerRootElement(element);
    if (rootElement == null) {
      return;
    }

    List<Element> serverElements = rootElement.getChildren("server");
    if (serverElements == null) {
      return;
    }

    for (Element serverElement : serverElements) {
      // Servers that deserialize to null are skipped rather than added.
      PhpServer server = XmlSerializer.deserialize(serverElement, PhpServer.class);
      if (server == null) {
        continue;
      }
      Element mappingRoot = serverElement.getChild("path_mappings");
      if (mappingRoot != null) {
        List<Element> mappingElements = extractMappings(mappingRoot);
        if (mappingElements != null) {
          List<PathMappingSettings.PathMapping> mappings = new ArrayList<>();
          for (Element mappingElement : mappingElements) {
            // A mapping missing either path under both spellings is dropped; for example
            // local_path present but neither remote_path nor remote-root means no entry.
            Attribute localPath = mappingElement.getAttribute("local_path");
            if (localPath == null) {
              localPath = mappingElement.getAttribute("local-root");
            }
            Attribute remotePath = mappingElement.getAttribute("remote_path");
            if (remotePath == null) {
              remotePath = mappingElement.getAttribute("remote-root");
            }
            if (localPath != null && remotePath != null) {
              PathMappingSettings.PathMapping mapping = new PathMappingSettings.PathMapping(localPath.getValue(), remotePath.getValue());
              mappings.add(mapping);
            }
          }

          // Reached only when a "path_mappings" child exists; otherwise the server keeps whatever
          // mappings deserialization gave it.
          server.setSerializedMappings(mappings);
        }
      }

      // Servers are appended to the list, which is reset at the start of each load.
      myServers.add(server);
    }
  }

  @Nullable
  protected List<Element> extractMappings(@NotNull Element mappings) {
    List<Element> oldMappings = mappings.getChildren("path_mapping");
    // Falls back to "mapping" children only when no "path_mapping" children exist; the result may
    // itself be empty.
    if (oldMappings == null || oldMappings.isEmpty()) {
      return mappings.getChildren("mapping");
    }

    return oldMappings;
  }

  @Nullable
  protected Element extractServerRootElement(@NotNull Element element) {
    List<Element> options = element.getChildren("option");

    // An "option" named "servers" is preferred over a direct "servers" child; null when neither
    // exists.
    for (Element option : options) {
      Attribute name = option.getAttribute("name");
      if (name != null && name.getValue().equals("servers")) {
        return option;
      }
    }

    return element.getChild("servers");
  }
}
