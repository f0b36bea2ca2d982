// Stand-in for the IDE platform's TreeSpeedSearch: type-to-find in a tree (here: nothing is installed).
package com.intellij.ui;

import javax.swing.JTree;
import javax.swing.tree.TreePath;
import java.util.function.Function;

public class TreeSpeedSearch {
  public TreeSpeedSearch(JTree tree, boolean canExpand, Function<? super TreePath, String> toString) {
  }
}
