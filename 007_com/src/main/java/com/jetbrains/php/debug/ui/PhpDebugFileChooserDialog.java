/*
 * Shows a dialog for an incoming debug connection in which the user picks one of the given
 * projects, or a file inside one that has the same file name as the remote file. The tree is built
 * on demand: a hidden root holds one node per project, and each project node searches for matching
 * files the first time its children are requested. During init the builder visits the file nodes
 * and preselects the one with the highest weight, which depends on the remote path and the file's
 * own path. Selecting a node records it in myLastSelectedNode and enables OK; getSelectedProject
 * and getSelectedFile read that field afterwards.
 */
package com.jetbrains.php.debug.ui;

import com.intellij.ide.projectView.PresentationData;
import com.intellij.ide.util.treeView.AbstractTreeBuilder;
import com.intellij.ide.util.treeView.TreeVisitor;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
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

public class PhpDebugFileChooserDialog extends PhpIncomingRemoteConnectionDialog {
  private JPanel myCenterPanel;
  private SimpleTree myTree;
  private AbstractTreeBuilder myTreeBuilder;
  /**
   * Set only by the handleSelection methods of project and file nodes; both getters assert that it
   * is non-null.
   */
  private SimpleNode myLastSelectedNode;

  public PhpDebugFileChooserDialog(@NotNull String clientName, @NotNull Project[] projects, @NotNull String remoteFilePath, @NotNull String serverName, int serverPort, @NotNull String requestUri) {
    super(clientName, remoteFilePath, serverName, serverPort, requestUri);

    // Must run before the tree builder is created, because setupUI is what creates myTree.
    setupUI();

    assert projects.length > 0;

    // Siblings are ordered by node weight, the value that MyFileNode.getWeight raises for closer
    // path matches.
    myTreeBuilder = new SimpleTreeBuilder(myTree, myTree.getBuilderModel(), new MyTreeStructure(projects), new WeightBasedComparator(true));
    // Ties the builder's disposal to the dialog's disposable, so the builder is released together
    // with the dialog.
    Disposer.register(getDisposable(), myTreeBuilder);

    // Called here rather than by the superclass constructor, because the overridden init needs
    // myTreeBuilder, which is only assigned above.
    init();
  }

  protected void init() {
    super.init();
    // OK is enabled once a project or file node is selected.
    setOKActionEnabled(false);

    myTree.setMinSizeInRows(10);
    myTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

    // The root has to be initialized before accept can walk the nodes beneath it.
    myTreeBuilder.initRootNode();

    final Ref<MyFileNode> nodeRef = new Ref<MyFileNode>();
    // Starting at Integer.MIN_VALUE lets the first visited file win even with a low weight; a
    // later file replaces it only with a strictly greater weight, so on a tie the file visited
    // first stays selected.
    final Ref<Integer> maxWeight = new Ref<Integer>(Integer.MIN_VALUE);

    myTreeBuilder.accept(MyFileNode.class, new TreeVisitor<MyFileNode>() {
      public boolean visit(@NotNull MyFileNode node) {
        final int weight = node.getWeight();
        if (weight > maxWeight.get()) {
          nodeRef.set(node);
          maxWeight.set(weight);
        }
        // Returning false keeps the visit going over all file nodes instead of stopping at this
        // one.
        return false;
      }
    });

    // If no project has a matching file, nothing is preselected and OK stays disabled until the
    // user picks a project node.
    if (!nodeRef.isNull()) {
      myTreeBuilder.select(nodeRef.get());
    }
  }

  protected String getDimensionServiceKey() {
    // DialogWrapper uses this key to remember the dialog's size and position between openings.
    return "PhpDebugFileChooserDialog";
  }

  public JComponent getPreferredFocusedComponent() {
    return myTree;
  }

  protected JComponent createCenterPanel() {
    return myCenterPanel;
  }

  @NotNull
  public Project getSelectedProject() {
    // OK is enabled only after a node has been selected, so this should be called only once the
    // dialog has been accepted.
    assert myLastSelectedNode != null;

    if (myLastSelectedNode instanceof MyProjectRootNode) {
      return ((MyProjectRootNode) myLastSelectedNode).getNodeProject();
    } else if (myLastSelectedNode instanceof MyFileNode) {
      return ((MyFileNode) myLastSelectedNode).getFileProject();
    }

    assert false;
    return null;
  }

  @Nullable
  public VirtualFile getSelectedFile() {
    assert myLastSelectedNode != null;

    // A selected project node yields null, which means the user chose a project without a
    // particular file.
    if (myLastSelectedNode instanceof MyFileNode) {
      return ((MyFileNode) myLastSelectedNode).getFile();
    } else {
      return null;
    }
  }

  /**
   * Builds the form layout produced by the IntelliJ IDEA GUI Designer.
   */
  private void setupUI() {
    myCenterPanel = new JPanel();
    myCenterPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
    final JPanel panel1 = new JPanel();
    panel1.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1));
    myCenterPanel.add(panel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(300, 200), null));
    panel1.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    final JScrollPane scrollPane1 = new JBScrollPane();
    panel1.add(scrollPane1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(400, 300), null));
    myTree = new SimpleTree();
    // Hiding the root makes the project nodes the top-level entries, with handles to expand them.
    myTree.setRootVisible(false);
    myTree.setShowsRootHandles(true);
    myTree.setEditable(false);
    myTree.putClientProperty("JTree.lineStyle", "Angled");
    scrollPane1.setViewportView(myTree);
    final JLabel label1 = new JLabel();
    label1.setText("Select a project or a file to debug");
    panel1.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final ButtonGroup buttonGroup;
    buttonGroup = new ButtonGroup();
  }

  public JComponent $$$getRootComponent$$$() {
    return myCenterPanel;
  }

  private class MyTreeStructure extends SimpleTreeStructure {
    private final Project[] myProjects;
    private MyRootNode myRootNode;

    private MyTreeStructure(Project[] projects) {
      myProjects = projects;
    }

    public Object getRootElement() {
      // Creates the root once and reuses it on later calls, so the project nodes are built only
      // once.
      if (myRootNode == null) {
        myRootNode = new MyRootNode(myProjects);
      }
      return myRootNode;
    }

  }

  private class MyRootNode extends SimpleNode {
    private MyProjectRootNode[] myChildren;

    private MyRootNode(Project[] projects) {
      final ArrayList<MyProjectRootNode> children = new ArrayList<MyProjectRootNode>();
      for (Project project: projects) {
        children.add(new MyProjectRootNode(this, project));
      }
      myChildren = children.toArray(new MyProjectRootNode[children.size()]);
    }

    public SimpleNode[] getChildren() {
      return myChildren;
    }
  }

  public class MyProjectRootNode extends SimpleNode {
    private final Project myNodeProject;
    private SimpleNode[] myChildren;

    private MyProjectRootNode(SimpleNode parent, Project project) {
      super(parent);
      myNodeProject = project;
    }

    public SimpleNode[] getChildren() {
      // Searches only on the first call and caches the result, so files created afterwards don't
      // appear under this node.
      if (myChildren == null) {
        // Index queries have to run inside a read action, as the platform requires.
        final Collection<VirtualFile> candidates = ApplicationManager.getApplication().runReadAction(new Computable<Collection<VirtualFile>>() {
            public Collection<VirtualFile> compute() {
                // Only the last segment of the remote path is matched. For example,
                // /var/www/app/index.php looks up every file named index.php in the project's
                // whole scope, libraries included.
                return FilenameIndex.getVirtualFilesByName(myNodeProject, PathUtil.getFileName(myRemoteFilePath), GlobalSearchScope.allScope(myNodeProject));
            }
        });

        final Collection<MyFileNode> children = new ArrayList<MyFileNode>();
        for (VirtualFile candidate : candidates) {
          children.add(new MyFileNode(this, candidate));
        }

        myChildren = children.toArray(new MyFileNode[children.size()]);
      }

      return myChildren;
    }

    public Project getNodeProject() {
      return myNodeProject;
    }

    @NotNull
    public Object[] getEqualityObjects() {
      // The project is the node's identity, so the tree treats two nodes for the same project as
      // the same node across rebuilds.
      return new Object[]{myNodeProject};
    }

    protected void update(PresentationData presentation) {
        super.update(presentation);
        presentation.setIcon(com.jetbrains.php.PhpIcons.PROJECT_ICON);
        presentation.setPresentableText(myNodeProject.getName());
    }

    public void handleSelection(SimpleTree tree) {
      // Records the choice and enables OK; with a project node chosen, getSelectedFile later
      // returns null.
      myLastSelectedNode = this;
      setOKActionEnabled(true);
    }
  }

  public class MyFileNode extends SimpleNode {
    private final VirtualFile myFile;
    private Project myFileProject;

    private MyFileNode(MyProjectRootNode parent, VirtualFile file) {
      super(parent);

      myFileProject = parent.getNodeProject();
      myFile = file;
    }

    public SimpleNode[] getChildren() {
      return NO_CHILDREN;
    }

    protected void update(PresentationData presentation) {
      super.update(presentation);

      presentation.setIcon(PhpIcons.Php_icon);
      final VirtualFile myProjectBaseDir = myFileProject.getBaseDir();

      assert myProjectBaseDir != null;

      presentation.setPresentableText(myFile.getPresentableUrl());
    }

    public VirtualFile getFile() {
      return myFile;
    }

    public Project getFileProject() {
      return myFileProject;
    }

    public int getWeight() {
      // Adds the length of the array PhpPathMapper.intersectFromEnd returns for the remote path
      // and this file's path to the base weight; init picks the file with the largest sum.
      return super.getWeight() + PhpPathMapper.intersectFromEnd(myRemoteFilePath, myFile.getPath(), false).length;
    }

    public void handleDoubleClickOrEnter(SimpleTree tree, InputEvent inputEvent) {
      // Double-click or Enter on a file accepts the dialog at once; project nodes do not override
      // this handler.
      doOKAction();
    }

    public void handleSelection(SimpleTree tree) {
      myLastSelectedNode = this;
      setOKActionEnabled(true);
    }

    @NotNull
    public Object[] getEqualityObjects() {
      // The file itself is the node's identity, so the same file under one project counts as the
      // same node across rebuilds.
      return new Object[] {myFile};
    }
  }
}
