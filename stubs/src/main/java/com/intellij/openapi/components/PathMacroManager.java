// Stand-in for the IDE platform's PathMacroManager: replaces paths by macros and back; no macros are defined here.
package com.intellij.openapi.components;

import org.jdom.Element;

public class PathMacroManager {
  private static final PathMacroManager INSTANCE = new PathMacroManager();

  public static PathMacroManager getInstance(ComponentManager manager) {
    return INSTANCE;
  }

  public String collapsePathsRecursively(String text) {
    return text;
  }

  public String expandPath(String text) {
    return text;
  }

  public void collapsePaths(Element element) {
  }

  public void expandPaths(Element element) {
  }
}
