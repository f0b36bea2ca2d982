// Stand-in for the IDE platform's PathMappingSettings: pairs of local and remote root paths.
package com.intellij.util;

import java.util.ArrayList;
import java.util.List;

public class PathMappingSettings {
  private final List<PathMapping> myPathMappings = new ArrayList<>();

  public PathMappingSettings() {
  }

  public PathMappingSettings(List<PathMapping> pathMappings) {
    myPathMappings.addAll(pathMappings);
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

  public static class PathMapping {
    private final String myLocalRoot;
    private final String myRemoteRoot;

    public PathMapping(String localRoot, String remoteRoot) {
      myLocalRoot = localRoot;
      myRemoteRoot = remoteRoot;
    }

    public String getLocalRoot() {
      return myLocalRoot;
    }

    public String getRemoteRoot() {
      return myRemoteRoot;
    }
  }
}
