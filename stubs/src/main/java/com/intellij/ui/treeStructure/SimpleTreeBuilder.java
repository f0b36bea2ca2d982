// Stand-in for the IDE platform's SimpleTreeBuilder: a tree builder over SimpleNodes.
package com.intellij.ui.treeStructure;

import com.intellij.ide.util.treeView.AbstractTreeBuilder;
import com.intellij.ide.util.treeView.AbstractTreeStructure;
import com.intellij.ide.util.treeView.NodeDescriptor;

import java.util.Comparator;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;

public class SimpleTreeBuilder extends AbstractTreeBuilder {
  public SimpleTreeBuilder(JTree tree, DefaultTreeModel model, AbstractTreeStructure structure,
                           Comparator<? super NodeDescriptor<?>> comparator) {
    super(tree, model, structure, comparator);
  }
}
