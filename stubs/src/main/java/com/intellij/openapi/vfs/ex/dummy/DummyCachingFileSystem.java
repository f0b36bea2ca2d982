// Stand-in for the IDE platform's DummyCachingFileSystem: a file system that finds files by path once and keeps them.
package com.intellij.openapi.vfs.ex.dummy;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps each file found by findFileByPathInner under its path and returns the kept one while it is
 * still valid; getCachedFiles hands out a copy.
 */
public abstract class DummyCachingFileSystem<T extends VirtualFile> extends VirtualFileSystem {
  private final String myProtocol;
  private final Map<String, T> myCache = new ConcurrentHashMap<>();

  protected DummyCachingFileSystem(String protocol) {
    myProtocol = protocol;
  }

  @Override
  public String getProtocol() {
    return myProtocol;
  }

  protected abstract T findFileByPathInner(String path);

  @Override
  public T findFileByPath(String path) {
    T cached = myCache.get(path);
    if (cached != null && cached.isValid()) return cached;
    T file = findFileByPathInner(path);
    if (file != null) myCache.put(path, file);
    return file;
  }

  public void onProjectOpened(Project project) {
  }

  protected String getPresentableUrl(VirtualFile file) {
    return file.getPresentableUrl();
  }

  public Project getProject(String projectId) {
    for (Project p : ProjectManager.getInstance().getOpenProjects()) {
      if (p.getLocationHash().equals(projectId)) return p;
    }
    return null;
  }

  public Collection<T> getCachedFiles() {
    return new ArrayList<>(myCache.values());
  }

  public void clearInvalidFiles() {
    myCache.values().removeIf(f -> !f.isValid());
  }

  /** Slashes in names are stored as "$slash$". */
  protected static String unescapeSlash(String name) {
    return name.replace("$slash$", "/");
  }
}
