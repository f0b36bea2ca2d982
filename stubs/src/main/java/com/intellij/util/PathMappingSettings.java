// Stand-in for the IDE platform's PathMappingSettings: local to remote path mappings; a path is
// mapped by the mapping with the longest matching root.
package com.intellij.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class PathMappingSettings {
  private final List<PathMapping> myPathMappings = new ArrayList<>();

  public PathMappingSettings() {
  }

  public PathMappingSettings(List<PathMapping> mappings) {
    if (mappings != null) myPathMappings.addAll(mappings);
  }

  public List<PathMapping> getPathMappings() {
    return myPathMappings;
  }

  public void add(PathMapping mapping) {
    myPathMappings.add(mapping);
  }

  public void addMapping(String local, String remote) {
    add(new PathMapping(local, remote));
  }

  public void addAll(PathMappingSettings settings) {
    if (settings != null) myPathMappings.addAll(settings.getPathMappings());
  }

  public boolean isEmpty() {
    return myPathMappings.isEmpty();
  }

  public boolean canReplaceLocal(String localPath) {
    return findByLocal(localPath) != null;
  }

  public boolean canReplaceRemote(String remotePath) {
    return findByRemote(remotePath) != null;
  }

  public String convertToRemote(String localPath) {
    PathMapping mapping = findByLocal(localPath);
    return mapping == null ? localPath : mapping.getRemoteRoot() + norm(localPath).substring(norm(mapping.getLocalRoot()).length());
  }

  public String convertToLocal(String remotePath) {
    PathMapping mapping = findByRemote(remotePath);
    return mapping == null ? remotePath : mapping.getLocalRoot() + norm(remotePath).substring(norm(mapping.getRemoteRoot()).length());
  }

  private PathMapping findByLocal(String path) {
    PathMapping best = null;
    for (PathMapping m : myPathMappings) {
      if (startsWith(path, m.getLocalRoot()) && (best == null || m.getLocalRoot().length() > best.getLocalRoot().length())) best = m;
    }
    return best;
  }

  private PathMapping findByRemote(String path) {
    PathMapping best = null;
    for (PathMapping m : myPathMappings) {
      if (startsWith(path, m.getRemoteRoot()) && (best == null || m.getRemoteRoot().length() > best.getRemoteRoot().length())) best = m;
    }
    return best;
  }

  private static boolean startsWith(String path, String root) {
    if (path == null || root == null || root.isEmpty()) return false;
    String p = norm(path);
    String r = norm(root);
    return p.equals(r) || p.startsWith(r.endsWith("/") ? r : r + "/");
  }

  private static String norm(String path) {
    return path.replace('\\', '/');
  }

  // One local root and the remote root it stands for, stored as <mapping local-root=".." remote-root=".."/>.
  @com.intellij.util.xmlb.annotations.Tag("mapping")
  public static class PathMapping {
    private String myLocalRoot;
    private String myRemoteRoot;

    public PathMapping() {
    }

    public PathMapping(String localRoot, String remoteRoot) {
      myLocalRoot = localRoot;
      myRemoteRoot = remoteRoot;
    }

    @com.intellij.util.xmlb.annotations.Attribute("local-root")
    public String getLocalRoot() {
      return myLocalRoot;
    }

    public void setLocalRoot(String localRoot) {
      myLocalRoot = localRoot;
    }

    @com.intellij.util.xmlb.annotations.Attribute("remote-root")
    public String getRemoteRoot() {
      return myRemoteRoot;
    }

    public void setRemoteRoot(String remoteRoot) {
      myRemoteRoot = remoteRoot;
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof PathMapping && Objects.equals(myLocalRoot, ((PathMapping)o).myLocalRoot) &&
             Objects.equals(myRemoteRoot, ((PathMapping)o).myRemoteRoot);
    }

    @Override
    public int hashCode() {
      return Objects.hash(myLocalRoot, myRemoteRoot);
    }
  }
}
