// Stand-in for the IDE platform's smart-tree TreeAction: a named toolbar toggle of a structure tree.
package com.intellij.ide.util.treeView.smartTree;

public interface TreeAction {
  ActionPresentation getPresentation();

  String getName();
}
