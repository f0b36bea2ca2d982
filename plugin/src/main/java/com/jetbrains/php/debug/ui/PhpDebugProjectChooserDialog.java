/*
 * Offers a choice among IDE projects for an incoming remote debug connection and reports the one
 * the user picks. The constructor builds the Swing panel, then wraps the tree in a tree builder
 * fed by a structure whose hidden root holds one node per map entry. Selecting a node stores its
 * project in a dialog field and enables OK, and getSelectedProject returns that stored project.
 * The panel must exist before the builder is made, and the builder must exist before init runs,
 * since init fills the tree through it.
 */
package com.jetbrains.php.debug.ui;

import com.intellij.ide.projectView.PresentationData;
import com.intellij.ide.util.treeView.AbstractTreeBuilder;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.ui.treeStructure.SimpleNode;
import com.intellij.ui.treeStructure.SimpleTree;
import com.intellij.ui.treeStructure.SimpleTreeBuilder;
import com.intellij.ui.treeStructure.SimpleTreeStructure;
import com.intellij.ui.treeStructure.WeightBasedComparator;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.config.servers.PhpServer;

import java.awt.Dimension;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;
import javax.swing.tree.TreeSelectionModel;

import org.jetbrains.annotations.NotNull;

public class PhpDebugProjectChooserDialog extends PhpIncomingRemoteConnectionDialog {
  private JPanel myCenterPanel;
  private SimpleTree myTree;

  /**
   * Registered with the dialog's disposable in the constructor, so it is released when the dialog
   * is disposed.
   */
  private AbstractTreeBuilder myTreeBuilder;

  /**
   * Written only by a project node's handleSelection; it stays null until the user selects a node.
   */
  private Project myLastSelectedProject;

  public PhpDebugProjectChooserDialog(@NotNull String clientName, @NotNull Map<Project, PhpServer> projectChoices, @NotNull String remoteFilePath, @NotNull String serverName, int serverPort, @NotNull String requestUri) {
    super(clientName, remoteFilePath, serverName, serverPort, requestUri);

    myLastSelectedProject = null;
    // Must run before the builder is created: it creates myTree, which the next line reads.
    setupUI();
    myTreeBuilder = new SimpleTreeBuilder(myTree, myTree.getBuilderModel(), new MyTreeStructure(projectChoices), new WeightBasedComparator(true));
    Disposer.register(getDisposable(), myTreeBuilder);

    // Called last because the overridden init uses both myTreeBuilder and myTree, which are set
    // above.
    init();
  }

  protected void init() {
    super.init();
    // OK is enabled once a project node is selected.
    setOKActionEnabled(false);
    myTree.setMinSizeInRows(10);
    // Single selection means at most one project node is selected at a time, and that node's
    // project becomes the answer.
    myTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    // Builds the visible nodes from the structure; with an empty map the root has no children, so
    // nothing can be selected and OK is never enabled.
    myTreeBuilder.initRootNode();
  }

  @Override
  protected String getDimensionServiceKey() {
    // Key under which the platform stores this dialog's size and position between openings.
    return "PhpDebugProjectChooserDialog";
  }

  public JComponent getPreferredFocusedComponent() {
    return myTree;
  }

  protected JComponent createCenterPanel() {
    return myCenterPanel;
  }

  @NotNull
  public Project getSelectedProject() {
    // Set once OK is enabled, as only a selected node enables it.
    assert myLastSelectedProject != null;
    return myLastSelectedProject;
  }

  /**
   * NOTE: PLEASE REGENERATE THIS METHOD BY INTELLIJ IDEA GUI DESIGNER AFTER EVERY CHANGE OF UI
   */
  private void setupUI() {
    myCenterPanel = new JPanel();
    myCenterPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    final JPanel panel1 = new JPanel();
    panel1.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myCenterPanel.add(panel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(300, 200), null));
    panel1.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    final JScrollPane scrollPane1 = new JBScrollPane();
    panel1.add(scrollPane1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(400, 300), null));
    myTree = new SimpleTree();
    myTree.setShowsRootHandles(true);
    // The root node sets no text of its own, so hiding it makes the project nodes the top level,
    // each with its own handle.
    myTree.setRootVisible(false);
    myTree.putClientProperty("JTree.lineStyle", "Angled");
    scrollPane1.setViewportView(myTree);
    final JLabel label1 = new JLabel();
    label1.setText("Select a project to debug");
    panel1.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
  }

  /**
   * @noinspection ALL
   */
  public JComponent getRootComponent() {
    return myCenterPanel;
  }

  /**
   * Gives the builder its root; the root node is created once here and the same instance is
   * returned on every call.
   */
  private class MyTreeStructure extends SimpleTreeStructure {
    private final SimpleNode myRootNode;

    private MyTreeStructure(@NotNull Map<Project, PhpServer> projectChoices) {
      myRootNode = new MyRootNode(projectChoices);
    }

    public Object getRootElement() {
      return myRootNode;
    }
  }

  private class MyRootNode extends SimpleNode {
    private final MyProjectNode[] myChildren;

    /**
     * Creates one child per map entry, and since map keys are distinct, no two nodes share a
     * project. The order on screen comes from the comparator given to the builder, not from the
     * map's iteration order.
     */
    private MyRootNode(@NotNull Map<Project, PhpServer> projectChoices) {
      ArrayList<MyProjectNode> myProjectNodes = new ArrayList<MyProjectNode>();
      for (Map.Entry<Project, PhpServer> entry : projectChoices.entrySet()) {
        myProjectNodes.add(new MyProjectNode(this, entry.getKey(), entry.getValue()));
      }
      myChildren = myProjectNodes.toArray(new MyProjectNode[myProjectNodes.size()]);
    }

    @Override
    public SimpleNode[] getChildren() {
      return myChildren;
    }
  }

  private class MyProjectNode extends SimpleNode {
    private Project myNodeProject;

    private MyProjectNode(MyRootNode rootNode, Project project, PhpServer mappingConfiguration) {
      // The project node has no project-level context of its own; its parent is the shared root
      // node.
      super(null, rootNode);

      myNodeProject = project;
    }

    @Override
    public SimpleNode[] getChildren() {
      return NO_CHILDREN;
    }

    public Project getNodeProject() {
      return myNodeProject;
    }

    @NotNull
    @Override
    public Object[] getEqualityObjects() {
      // The builder matches nodes across refreshes by these objects, so two nodes holding the same
      // project count as one node.
      return new Object[] {myNodeProject};
    }

    @Override
    protected void update(PresentationData presentation) {
      super.update(presentation);

      presentation.setIcon(PhpIcons.PROJECT_ICON);
      // The label is the project's display name, so two projects with the same name look alike in
      // the list.
      presentation.setPresentableText(myNodeProject.getName());
    }

    @Override
    public boolean isAutoExpandNode() {
      return true;
    }

    @Override
    public void handleSelection(SimpleTree tree) {
      // Called by the tree when the user selects this node; the value stored here is what
      // getSelectedProject returns after OK.
      myLastSelectedProject = myNodeProject;
      setOKActionEnabled(true);
    }


  }
}
