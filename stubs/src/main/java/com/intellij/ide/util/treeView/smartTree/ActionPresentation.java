// Stand-in for the IDE platform's smart-tree ActionPresentation: text, description and icon of a tree toggle.
package com.intellij.ide.util.treeView.smartTree;

import javax.swing.Icon;

public interface ActionPresentation {
  String getText();

  String getDescription();

  Icon getIcon();
}
