/*
 * Shows a dialog that, for each project, lists the files whose name matches the last segment of
 * the remote file path of an incoming debug connection, so the user can pick a project or one of
 * those files. The constructor lays out the Swing components, then wraps the tree in a builder
 * over a structure with an invisible root, one node per project, and file nodes that are looked up
 * in the filename index the first time a project's children are asked for. init preselects the
 * file node with the highest weight. Node selection handlers store the chosen node and enable OK,
 * and getSelectedProject and getSelectedFile read that stored node afterwards.
 */
package com.jetbrains.php.debug.ui;

import com.intellij.ide.projectView.PresentationData;
import com.intellij.ide.util.treeView.AbstractTreeBuilder;
import com.intellij.ide.util.treeView.TreeVisitor;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.ui.treeStructure.SimpleNode;
import com.intellij.ui.treeStructure.SimpleTree;
import com.intellij.ui.treeStructure.SimpleTreeBuilder;
import com.intellij.ui.treeStructure.SimpleTreeStructure;
import com.intellij.ui.treeStructure.WeightBasedComparator;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.util.PathUtil;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import icons.PhpIcons;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.InputEvent;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;
import javax.swing.tree.TreeSelectionModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Dialog for choosing a file to debug from among one or more projects
 */
public class PhpDebugFileChooserDialog extends PhpIncomingRemoteConnectionDialog {
  private JPanel myCenterPanel;
  private SimpleTree myTree;
  /**
   * Created in the constructor once setupUI has made myTree, and registered with the dialog's
   * disposable so it is released with the dialog.
   */
  private final AbstractTreeBuilder myTreeBuilder;

  /**
   * Keep the selected node, so the selected project and file can be read on [OK].
   */
  private SimpleNode myLastSelectedNode;

  /**
   * setupUI must run before the builder is created because the builder wraps myTree, and init must
   * run last because it walks myTreeBuilder.
   */
  public PhpDebugFileChooserDialog(@NotNull final String clientName,
                                   @NotNull final Project[] projects,
                                   @NotNull final String remoteFilePath,
                                   @NotNull final String serverName,
                                   final int serverPort,
                                   @NotNull final String requestUri) {
    super(clientName, remoteFilePath, serverName, serverPort, requestUri);
    setupUI();
    // Checked only when assertions are enabled; an empty array would give a tree with no visible
    // nodes and OK would stay disabled.
    assert projects.length > 0;

    // The comparator orders sibling nodes by their getWeight values, so file nodes are ranked by
    // how their path compares with the remote path.
    myTreeBuilder = new SimpleTreeBuilder(myTree, myTree.getBuilderModel(), new MyTreeStructure(projects),
                                          new WeightBasedComparator(true));
    Disposer.register(getDisposable(), myTreeBuilder);
    init();
  }

  @Override
  protected void init() {
    super.init();
    // OK is enabled once a project or file node is selected.
    setOKActionEnabled(false);
    myTree.setMinSizeInRows(10);
    myTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

    // The root must be initialised before accept can walk the nodes below it.
    myTreeBuilder.initRootNode();

    // Refs let the anonymous visitor update these values. maxWeight starts at Integer.MIN_VALUE so
    // the first file node visited always replaces it.
    final Ref<MyFileNode> nodeRef = new Ref<>();
    final Ref<Integer> maxWeight = new Ref<>(Integer.MIN_VALUE);
    myTreeBuilder.accept(MyFileNode.class, new TreeVisitor<MyFileNode>() {
      public boolean visit(@NotNull MyFileNode node) {
        final int weight = node.getWeight();
        // The comparison is strict, so among equal weights the first node visited wins. For
        // example, nodes weighted 3, 5, 5 keep the first 5.
        if (weight > maxWeight.get()) {
          nodeRef.set(node);
          maxWeight.set(weight);
        }
        // Returning false lets the walk go on, so every file node is compared.
        return false;
      }
    });
    // If no project holds a file with the remote file's name, nothing is preselected and OK stays
    // disabled until the user picks a project.
    if (!nodeRef.isNull()) {
      myTreeBuilder.select(nodeRef.get());
    }
  }

  /**
   * Key under which the dialog's size and position are remembered between openings.
   */
  protected String getDimensionServiceKey() {
    return "PhpDebugFileChooserDialog";
  }

  public JComponent getPreferredFocusedComponent() {
    return myTree;
  }

  @Override
  protected JComponent createCenterPanel() {
    return myCenterPanel;
  }

  @NotNull
  public Project getSelectedProject() {
    // Valid only after a node has been selected, which is also what enables OK.
    assert myLastSelectedNode != null;
    if (myLastSelectedNode instanceof MyProjectRootNode) {
      return ((MyProjectRootNode) myLastSelectedNode).getNodeProject();
    }
    else if (myLastSelectedNode instanceof MyFileNode) {
      return ((MyFileNode) myLastSelectedNode).getFileProject();
    }
    else {
      // Only project and file nodes set myLastSelectedNode, so this branch is not reached through
      // the tree.
      assert false;
      return null;
    }
  }

  /**
   * Returns null when a project node, not a file, was chosen.
   */
  @Nullable
  public VirtualFile getSelectedFile() {
    assert myLastSelectedNode != null;
    if (myLastSelectedNode instanceof MyFileNode) {
      return ((MyFileNode) myLastSelectedNode).getFile();
    }
    else {
      return null;
    }
  }

  private void setupUI() {
    final JPanel centerPanel;
    centerPanel = new JPanel();
    myCenterPanel = centerPanel;
    // The outer one-cell grid holds a two-row panel: the label in row 0 and the scrolling tree in
    // row 1.
    centerPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    final JPanel contentPanel;
    contentPanel = new JPanel();
    contentPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    centerPanel.add(contentPanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                   GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                                   GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null,
                                   new Dimension(300, 200), null));
    contentPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION,
                                                  TitledBorder.DEFAULT_POSITION, null, null));
    final JScrollPane scrollPane;
    scrollPane = new JBScrollPane();
    contentPanel.add(scrollPane, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                   GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                                   GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null,
                                   new Dimension(400, 300), null));
    final SimpleTree tree;
    tree = new SimpleTree();
    myTree = tree;
    tree.setEditable(false);
    // Hiding the root makes the project nodes appear at the top level, and root handles still let
    // them expand.
    tree.setRootVisible(false);
    tree.setShowsRootHandles(true);
    tree.putClientProperty("JTree.lineStyle", "Angled");
    scrollPane.setViewportView(tree);
    final JLabel label;
    label = new JLabel();
    label.setText("Select a project or a file to debug");
    contentPanel.add(label, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED,
                                   GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final ButtonGroup buttonGroup;
    buttonGroup = new ButtonGroup();
  }

  @Override
  public JComponent $$$getRootComponent$$$() {
    return myCenterPanel;
  }

  /**
   * A tree structure for the file chooser.
   * <p/>
   * <ul>
   * <li>MyRootNode [no-visible]<ul>
   * <li>MyProjectRootNode [project1]</li>
   * <li>MyProjectRootNode [project2]<ul>
   * <li>MyFileNode [project2-index.php]</li>
   * </ul> </li>
   * </ul></li>
   * </ul>
   */
  private class MyTreeStructure extends SimpleTreeStructure {
    private final Project[] myProjects;
    /**
     * Created once, on the first getRootElement call, so the builder always gets the same root
     * instance.
     */
    private MyRootNode myRootNode;

    private MyTreeStructure(final Project[] projects) {
      myProjects = projects;
    }

    public Object getRootElement() {
      if (myRootNode == null) {
        myRootNode = new MyRootNode(myProjects);
      }
      return myRootNode;
    }
  }

  /**
   * Root node. It contains no useful data, doesn't display. Only used to concatenate all roots into a single point.
   */
  private class MyRootNode extends SimpleNode {
    /**
     * Built eagerly in the constructor, one node per project in array order.
     */
    private final MyProjectRootNode[] myChildren;

    private MyRootNode(final Project[] projects) {
      final ArrayList<MyProjectRootNode> children = new ArrayList<MyProjectRootNode>();
      for (final Project project : projects) {
        children.add(new MyProjectRootNode(this, project));
      }
      myChildren = children.toArray(new MyProjectRootNode[0]);
    }

    public SimpleNode[] getChildren() {
      return myChildren;
    }
  }

  /**
   * A project root. Contains project-specific data.
   */
  public class MyProjectRootNode extends SimpleNode {
    private final Project myNodeProject;
    /**
     * Null until the first getChildren call, which then caches the result so the index is searched
     * only once per project node.
     */
    private SimpleNode[] myChildren;

    private MyProjectRootNode(final SimpleNode parent, final Project project) {
      super(parent);
      myNodeProject = project;
    }

    public SimpleNode[] getChildren() {
      if (myChildren == null) {
        // Index access needs a read lock, hence ReadAction. Only the file name is matched: a
        // remote path "/srv/app/index.php" yields every "index.php" in the project's all-scope. No
        // match gives an empty array, so the node has no children.
        final Collection<VirtualFile> candidates = ReadAction.compute(() -> FilenameIndex.getVirtualFilesByName(myNodeProject, PathUtil.getFileName(myRemoteFilePath), GlobalSearchScope.allScope(myNodeProject)));
        Collection<MyFileNode> children = new ArrayList<MyFileNode>();
        for (final VirtualFile candidate : candidates) {
          children.add(new MyFileNode(this, candidate));
        }
        myChildren = children.toArray(new MyFileNode[0]);
      }
      return myChildren;
    }

    public Project getNodeProject() {
      return myNodeProject;
    }

    /**
     * Nodes compare equal by project, so the builder can match them across tree updates.
     */
    @NotNull
    public Object[] getEqualityObjects() {
      return new Object[] {myNodeProject};
    }

    @Override
    protected void update(final PresentationData presentation) {
      super.update(presentation);
      presentation.setIcon(com.jetbrains.php.PhpIcons.PROJECT_ICON);
      presentation.setPresentableText(myNodeProject.getName());
    }

    /**
     * Picking a project without a file is a valid choice; getSelectedFile then returns null.
     */
    public void handleSelection(final SimpleTree tree) {
      myLastSelectedNode = this;
      setOKActionEnabled(true);
    }
  }

  public class MyFileNode extends SimpleNode {
    private final VirtualFile myFile;
    private final Project myFileProject;

    private MyFileNode(final MyProjectRootNode parent, final VirtualFile file) {
      super(parent);
      myFileProject = parent.getNodeProject();
      myFile = file;
    }

    public SimpleNode[] getChildren() {
      return NO_CHILDREN;
    }

    @Override
    protected void update(final PresentationData presentation) {
      super.update(presentation);
      presentation.setIcon(PhpIcons.Php_icon);
      final VirtualFile myProjectBaseDir = myFileProject.getBaseDir();
      assert myProjectBaseDir != null;
      // Shows the full presentable URL so that files with the same name remain distinguishable.
      presentation.setPresentableText(myFile.getPresentableUrl());
    }

    public VirtualFile getFile() {
      return myFile;
    }

    public Project getFileProject() {
      return myFileProject;
    }

    @Override
    public int getWeight() {
      // Adds the length of PhpPathMapper.intersectFromEnd's result for the remote and local paths
      // to the base weight, so a larger result gives a higher weight. For example, a result of
      // length 2 adds 2, which ranks this node above a sibling whose result has length 1.
      return super.getWeight() + PhpPathMapper.intersectFromEnd(myRemoteFilePath, myFile.getPath(), false).length;
    }

    /**
     * Double-clicking a file, or pressing Enter on it, confirms the dialog at once. Project nodes
     * do not override this handler.
     */
    public void handleDoubleClickOrEnter(final SimpleTree tree, final InputEvent inputEvent) {
      doOKAction();
    }

    public void handleSelection(final SimpleTree tree) {
      myLastSelectedNode = this;
      setOKActionEnabled(true);
    }

    @NotNull
    public Object[] getEqualityObjects() {
      // Nodes compare equal by file, so the same file gives one matching node across tree updates.
      return new Object[] {myFile};
    }
  }
}
