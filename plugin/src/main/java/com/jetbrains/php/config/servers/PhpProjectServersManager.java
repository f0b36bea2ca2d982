/*
 * Persists the servers marked as shared into php.xml under a "servers" child element.
 * Serialization and loading are delegated to the workspace state component, which also supplies
 * the project. getState writes only shared servers and filters their path mappings by where the
 * local folder lies; loadState hands the "servers" element back to the same component.
 */
package com.jetbrains.php.config.servers;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.PathMappingSettings;

import java.util.List;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(name = "PhpProjectServersManager", storages = {@Storage("php.xml")})
public class PhpProjectServersManager implements PersistentStateComponent<Element>, Disposable {
  private final PhpServersWorkspaceStateComponent myManager;

  public PhpProjectServersManager(Project project) {
    myManager = PhpServersWorkspaceStateComponent.getInstance(project);
  }

  public static PhpProjectServersManager getInstance(@NotNull Project project) {
    return project.getService(PhpProjectServersManager.class);
  }

  @Override
  public @Nullable Element getState() {
    Element root = new Element("root");

    List<PhpServer> shared = myManager.getPhpServerConfigurations(true);
    // With no shared servers an empty root is stored, so a later loadState finds no "servers"
    // child and loads nothing.
    if (shared.isEmpty()) return root;

    Element elem = new Element("servers");
    for (PhpServer s : shared) {
      // The filter returns true for a mapping whose local root is not found or lies in project
      // content, and false for a local folder that exists outside the project's content.
      myManager.serializeServerConfiguration(s, (PathMappingSettings.PathMapping index) -> {
        VirtualFile file = LocalFileSystem.getInstance().findFileByPath(index.getLocalRoot());
        return file == null ||
               ReadAction.compute(() -> ProjectRootManager.getInstance(myManager.getProject()).getFileIndex().isInContent(file));
      }, elem);
    }

    root.addContent(elem);

    return root;
  }

  @Override
  public void loadState(@NotNull Element root) {
    Element elem = root.getChild("servers");
    if (elem != null) {
      // The true flag matches the true used in getState when collecting shared servers.
      myManager.loadServers(elem, true);
    }
  }

  @Override
  public void dispose() {
  }
}
