// Stand-in for the IDE platform's smart-tree TreeElement: one node that sorters and filters look at.
package com.intellij.ide.util.treeView.smartTree;

import com.intellij.navigation.ItemPresentation;

public interface TreeElement {
  TreeElement[] EMPTY_ARRAY = new TreeElement[0];

  ItemPresentation getPresentation();

  TreeElement[] getChildren();
}
