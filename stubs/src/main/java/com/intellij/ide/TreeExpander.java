// Stand-in for the IDE platform's TreeExpander: expands and collapses a tree.
package com.intellij.ide;

public interface TreeExpander {
  void expandAll();

  void collapseAll();
}
