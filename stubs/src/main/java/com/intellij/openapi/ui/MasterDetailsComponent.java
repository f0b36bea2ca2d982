// Stand-in for the IDE platform's MasterDetailsComponent: a settings page with a tree of named items and the page of
// the selected one.
package com.intellij.openapi.ui;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.ui.treeStructure.Tree;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import java.awt.BorderLayout;
import java.util.ArrayList;

public abstract class MasterDetailsComponent implements Configurable {
  protected final MyNode myRoot = new MyNode(null);
  protected final Tree myTree = new Tree(new DefaultTreeModel(myRoot));
  protected final Runnable TREE_UPDATER = () -> ((DefaultTreeModel)myTree.getModel()).reload();
  private final JPanel myWholePanel = new JPanel(new BorderLayout());

  protected MasterDetailsComponent() {
  }

  protected void initTree() {
    myTree.setRootVisible(false);
  }

  protected ArrayList<AnAction> createActions(boolean fromPopup) {
    return new ArrayList<>();
  }

  protected void addNode(MyNode nodeToAdd, MyNode parent) {
    parent.add(nodeToAdd);
    TREE_UPDATER.run();
  }

  /** The editable object of the selected item, or null. */
  protected Object getSelectedObject() {
    TreePath path = myTree.getSelectionPath();
    if (path != null && path.getLastPathComponent() instanceof MyNode node && node.getConfigurable() != null) {
      return node.getConfigurable().getEditableObject();
    }
    return null;
  }

  /** Selects the node whose item is the given object; nothing where there is none. */
  protected void selectNodeInTree(Object object) {
    if (object == null) return;
    for (int i = 0; i < myRoot.getChildCount(); i++) {
      MyNode node = (MyNode)myRoot.getChildAt(i);
      if (node.getConfigurable() != null && node.getConfigurable().getEditableObject() == object) {
        myTree.setSelectionPath(new TreePath(node.getPath()));
        return;
      }
    }
  }

  @Override
  public JComponent createComponent() {
    myWholePanel.removeAll();
    myWholePanel.add(myTree, BorderLayout.CENTER);
    return myWholePanel;
  }

  @Override
  public boolean isModified() {
    for (int i = 0; i < myRoot.getChildCount(); i++) {
      NamedConfigurable<?> configurable = ((MyNode)myRoot.getChildAt(i)).getConfigurable();
      if (configurable != null && configurable.isModified()) return true;
    }
    return false;
  }

  @Override
  public void apply() throws ConfigurationException {
    for (int i = 0; i < myRoot.getChildCount(); i++) {
      NamedConfigurable<?> configurable = ((MyNode)myRoot.getChildAt(i)).getConfigurable();
      if (configurable != null && configurable.isModified()) configurable.apply();
    }
  }

  @Override
  public void reset() {
    for (int i = 0; i < myRoot.getChildCount(); i++) {
      NamedConfigurable<?> configurable = ((MyNode)myRoot.getChildAt(i)).getConfigurable();
      if (configurable != null) configurable.reset();
    }
    TREE_UPDATER.run();
  }

  @Override
  public void disposeUIResources() {
    for (int i = 0; i < myRoot.getChildCount(); i++) {
      NamedConfigurable<?> configurable = ((MyNode)myRoot.getChildAt(i)).getConfigurable();
      if (configurable != null) configurable.disposeUIResources();
    }
  }

  public static class MyNode extends DefaultMutableTreeNode {
    public MyNode(NamedConfigurable<?> configurable) {
      super(configurable);
    }

    public NamedConfigurable<?> getConfigurable() {
      return (NamedConfigurable<?>)getUserObject();
    }

    public String getDisplayName() {
      NamedConfigurable<?> configurable = getConfigurable();
      return configurable != null ? configurable.getDisplayName() : null;
    }
  }
}
