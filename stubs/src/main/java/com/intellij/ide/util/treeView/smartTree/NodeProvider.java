// Stand-in for the IDE platform's smart-tree NodeProvider: a toggle that adds extra nodes to a structure tree.
package com.intellij.ide.util.treeView.smartTree;

public interface NodeProvider<T extends TreeElement> extends TreeAction {
}
