// Stand-in for the IDE platform's TreeTableSpeedSearch: type-to-find in a tree table, rows read by a tree path convertor.
package com.intellij.ui;

import com.intellij.ui.treeStructure.treetable.TreeTable;
import com.intellij.util.containers.Convertor;

import javax.swing.tree.TreePath;

public class TreeTableSpeedSearch {
  private final TreeTable myTable;
  private final Convertor<TreePath, String> myToStringConvertor;

  public TreeTableSpeedSearch(TreeTable table, Convertor<TreePath, String> toStringConvertor) {
    myTable = table;
    myToStringConvertor = toStringConvertor;
  }

  public TreeTableSpeedSearch(TreeTable table) {
    this(table, path -> String.valueOf(path.getLastPathComponent()));
  }
}
