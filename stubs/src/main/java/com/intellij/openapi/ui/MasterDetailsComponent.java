// Stand-in for the IDE platform's MasterDetailsComponent: a settings page with a tree of named items on the left and the selected item's page on the right
// (each item's page made, and reset from its item, when first selected; only those are checked and applied).
package com.intellij.openapi.ui;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.util.Condition;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public abstract class MasterDetailsComponent implements Configurable {
  protected MyNode myRoot = new MyRootNode();
  protected JTree myTree = new JTree(new DefaultTreeModel(myRoot));
  protected JComponent myWholePanel;
  /** Set when the whole page must be built again the next time it is shown. */
  protected boolean myToReInitWholePanel = true;
  protected final Runnable TREE_UPDATER = () -> ((DefaultTreeModel)myTree.getModel()).reload();

  /** A tree node holding the page of one item. */
  public static class MyNode extends DefaultMutableTreeNode {
    public MyNode(@NotNull NamedConfigurable configurable) {
      super(configurable);
    }

    protected MyNode() {
    }

    public NamedConfigurable getConfigurable() {
      return (NamedConfigurable)getUserObject();
    }

    public String getDisplayName() {
      NamedConfigurable configurable = getConfigurable();
      return configurable != null ? configurable.getDisplayName() : null;
    }
  }

  private static final class MyRootNode extends MyNode {
  }

  /** Removes the selected items when the condition holds for all of them. */
  public class MyDeleteAction extends AnAction {
    private final Condition<Object[]> myCondition;

    public MyDeleteAction() {
      this(Condition.TRUE);
    }

    public MyDeleteAction(Condition<Object[]> availableCondition) {
      myCondition = availableCondition;
    }

    public MyDeleteAction(MasterDetailsComponent component, Condition<Object[]> availableCondition) {
      this(availableCondition);
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
      TreePath[] paths = myTree.getSelectionPaths();
      // The condition is tested only when the action runs, and a false one just makes it do
      // nothing; the platform tests it in update to enable or disable the action, which this stub
      // does not have.
      if (paths == null || !myCondition.value(paths)) return;
      for (TreePath path : paths) {
        Object node = path.getLastPathComponent();
        if (node instanceof MyNode && node != myRoot) {
          onItemDeleted(((MyNode)node).getConfigurable().getEditableObject());
          ((MyNode)node).removeFromParent();
        }
      }
      TREE_UPDATER.run();
    }
  }

  private final Set<NamedConfigurable> myInitializedConfigurables = new HashSet<>();
  private final JPanel myDetails = new JPanel(new BorderLayout());

  protected MasterDetailsComponent() {
    myTree.addTreeSelectionListener(e -> {
      Object node = myTree.getLastSelectedPathComponent();
      updateSelection(node instanceof MyNode && node != myRoot ? ((MyNode)node).getConfigurable() : null);
    });
  }

  /** Shows the page of the selected item on the right. */
  protected void updateSelection(@Nullable NamedConfigurable configurable) {
    myDetails.removeAll();
    if (configurable != null) {
      // Only the item's own page is shown here; the platform also puts a banner with the item's
      // name and slogan above it.
      myDetails.add(configurable.createComponent(), BorderLayout.CENTER);
      if (myInitializedConfigurables.add(configurable)) configurable.reset();
    }
    myDetails.revalidate();
  }

  protected void reInitWholePanelIfNeeded() {
    if (!myToReInitWholePanel) return;
    // No toolbar is built here, so the actions from createActions never appear, and the tree and
    // page sit in a plain BorderLayout rather than the platform's splitter.
    myWholePanel = new JPanel(new BorderLayout());
    myWholePanel.add(new JScrollPane(myTree), BorderLayout.WEST);
    myWholePanel.add(myDetails, BorderLayout.CENTER);
    myToReInitWholePanel = false;
  }

  /** Hides the root; each row is drawn with its node's display name and its item's icon. */
  protected void initTree() {
    myTree.setRootVisible(false);
    myTree.setCellRenderer(new com.intellij.ui.ColoredTreeCellRenderer() {
      @Override
      public void customizeCellRenderer(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        if (!(value instanceof MyNode node)) return;
        setIcon(node.getConfigurable() != null ? node.getConfigurable().getIcon(expanded) : null);
        append(Objects.toString(node.getDisplayName(), ""));
      }
    });
  }

  protected @Nullable ArrayList<AnAction> createActions(boolean fromPopup) {
    return null;
  }

  /** Condition that holds for the selected tree paths when it holds for each of their nodes. */
  protected Condition<Object[]> forAll(Condition<Object> condition) {
    return paths -> {
      for (Object path : paths) {
        Object node = path instanceof TreePath ? ((TreePath)path).getLastPathComponent() : path;
        if (!condition.value(node)) return false;
      }
      return true;
    };
  }

  protected void addNode(MyNode nodeToAdd, MyNode parent) {
    parent.add(nodeToAdd);
    sortChildren(parent);
    TREE_UPDATER.run();
  }

  private void sortChildren(MyNode parent) {
    Comparator<MyNode> comparator = getNodeComparator();
    if (comparator == null) return;
    List<MyNode> children = new ArrayList<>();
    for (int i = 0; i < parent.getChildCount(); i++) children.add((MyNode)parent.getChildAt(i));
    children.sort(comparator);
    parent.removeAllChildren();
    for (MyNode child : children) parent.add(child);
  }

  protected @Nullable Comparator<MyNode> getNodeComparator() {
    return (o1, o2) -> String.valueOf(o1.getDisplayName()).compareToIgnoreCase(String.valueOf(o2.getDisplayName()));
  }

  protected void onItemDeleted(Object item) {
  }

  protected void processRemovedItems() {
  }

  protected boolean wasObjectStored(Object editableObject) {
    return false;
  }

  /** The item of the selected node, or null. */
  protected @Nullable Object getSelectedObject() {
    Object node = myTree.getLastSelectedPathComponent();
    return node instanceof MyNode && node != myRoot ? ((MyNode)node).getConfigurable().getEditableObject() : null;
  }

  public void selectNodeInTree(@Nullable Object object) {
    for (int i = 0; i < myRoot.getChildCount(); i++) {
      MyNode node = (MyNode)myRoot.getChildAt(i);
      if (object != null && Objects.equals(node.getConfigurable().getEditableObject(), object)) {
        myTree.setSelectionPath(new TreePath(node.getPath()));
        return;
      }
    }
  }

  @Override
  public JComponent createComponent() {
    reInitWholePanelIfNeeded();
    return myWholePanel;
  }

  @Override
  public boolean isModified() {
    for (int i = 0; i < myRoot.getChildCount(); i++) {
      NamedConfigurable configurable = ((MyNode)myRoot.getChildAt(i)).getConfigurable();
      if (myInitializedConfigurables.contains(configurable) && configurable.isModified()) return true;
    }
    return false;
  }

  @Override
  public void apply() throws ConfigurationException {
    processRemovedItems();
    for (int i = 0; i < myRoot.getChildCount(); i++) {
      NamedConfigurable configurable = ((MyNode)myRoot.getChildAt(i)).getConfigurable();
      if (myInitializedConfigurables.contains(configurable) && configurable.isModified()) configurable.apply();
    }
  }

  /** Shows the items as they now stand, the first one selected. */
  @Override
  public void reset() {
    TREE_UPDATER.run();
    if (myRoot.getChildCount() > 0) myTree.setSelectionPath(new TreePath(((MyNode)myRoot.getChildAt(0)).getPath()));
  }

  @Override
  public void disposeUIResources() {
    for (int i = 0; i < myRoot.getChildCount(); i++) {
      ((MyNode)myRoot.getChildAt(i)).getConfigurable().disposeUIResources();
    }
    myInitializedConfigurables.clear();
    myRoot.removeAllChildren();
    myToReInitWholePanel = true;
  }

  protected List<MyNode> getChildren() {
    List<MyNode> result = new ArrayList<>();
    for (int i = 0; i < myRoot.getChildCount(); i++) result.add((MyNode)myRoot.getChildAt(i));
    return Collections.unmodifiableList(result);
  }
}
