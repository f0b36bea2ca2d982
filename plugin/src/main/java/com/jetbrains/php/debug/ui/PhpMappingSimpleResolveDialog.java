package com.jetbrains.php.debug.ui;

import com.intellij.ide.projectView.PresentationData;
import com.intellij.ide.util.treeView.AbstractTreeBuilder;
import com.intellij.ide.util.treeView.TreeVisitor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.ui.treeStructure.SimpleNode;
import com.intellij.ui.treeStructure.SimpleTree;
import com.intellij.ui.treeStructure.SimpleTreeBuilder;
import com.intellij.ui.treeStructure.SimpleTreeStructure;
import com.intellij.ui.treeStructure.WeightBasedComparator;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.ui.PhpUiUtil;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import icons.PhpIcons;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.tree.TreeSelectionModel;

import org.jetbrains.annotations.NotNull;

/**
 * Dialog for choosing the local file that matches a file path on the server.
 */
public class PhpMappingSimpleResolveDialog extends DialogWrapper {
  private JPanel myMainPanel;
  private SimpleTree myTree;
  private JTextField myFilePathOnServerTextField;
  private AbstractTreeBuilder myTreeBuilder;
  private boolean myStopDebugger;
  private final String myRemoteFilePath;

  private MyFileNode myLastSelectedNode;

  public PhpMappingSimpleResolveDialog(@NotNull Project project,
                                       @NotNull String remoteFilePath,
                                       @NotNull Collection<VirtualFile> candidates) {
    super(project);
    myStopDebugger = false;
    setupUI();
    myTreeBuilder = new SimpleTreeBuilder(myTree, myTree.getBuilderModel(),
                                          new MySimpleTreeStructure(candidates), new WeightBasedComparator(true));
    myRemoteFilePath = remoteFilePath;
    Disposer.register(getDisposable(), myTreeBuilder);
    init();
  }

  protected void init() {
    super.init();
    setTitle(PhpBundle.message("PhpMappingSimpleResolveDialog.title"));
    myFilePathOnServerTextField.setText(myRemoteFilePath);
    myTree.setMinSizeInRows(10);
    myTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

    myTreeBuilder.initRootNode();

    // preselect the candidate with the highest weight
    final Ref<MyFileNode> nodeRef = new Ref<MyFileNode>();
    final Ref<Integer> maxWeight = new Ref<Integer>(Integer.MIN_VALUE);
    myTreeBuilder.accept(MyFileNode.class, new TreeVisitor<MyFileNode>() {
      public boolean visit(@NotNull MyFileNode node) {
        int weight = node.getWeight();
        if (weight > maxWeight.get()) {
          nodeRef.set(node);
          maxWeight.set(weight);
        }
        return false;
      }
    });
    if (!nodeRef.isNull()) {
      myTreeBuilder.select(nodeRef.get());
    }
    PhpUiUtil.requestFocusIfAppInactive(this);
  }

  protected String getDimensionServiceKey() {
    return PhpMappingSimpleResolveDialog.class.getSimpleName();
  }

  protected JComponent createCenterPanel() {
    return myMainPanel;
  }

  @NotNull
  public VirtualFile getSelectedFile() {
    assert myLastSelectedNode != null;
    return myLastSelectedNode.getFile();
  }

  @NotNull
  @Override
  protected Action[] createLeftSideActions() {
    final Action[] actions = {new DialogWrapperAction(PhpBundle.message("debug.mapping.resolve.dialog.stop.debugger")) {
      @Override
      protected void doAction(ActionEvent e) {
        myStopDebugger = true;
        doCancelAction();
      }
    }};
    return actions;
  }

  public boolean isStopDebugger() {
    return myStopDebugger;
  }

  public class MyRootNode extends SimpleNode {
    private MyFileNode[] myChildren;

    private MyRootNode(@NotNull Collection<VirtualFile> candidates) {
      super();
      ArrayList<MyFileNode> children = new ArrayList<MyFileNode>();
      for (VirtualFile candidate : candidates) {
        children.add(new MyFileNode(this, candidate));
      }
      myChildren = children.toArray(new MyFileNode[children.size()]);
    }

    public SimpleNode[] getChildren() {
      return myChildren;
    }

    protected void update(final PresentationData presentation) {
      super.update(presentation);
      presentation.setIcon(com.jetbrains.php.PhpIcons.PROJECT_ICON);
      presentation.setPresentableText("");
    }
  }

  public class MyFileNode extends SimpleNode {
    private final VirtualFile myFile;

    private MyFileNode(MyRootNode parent, VirtualFile file) {
      super(parent);
      myFile = file;
    }

    public SimpleNode[] getChildren() {
      return NO_CHILDREN;
    }

    protected void update(final PresentationData presentation) {
      super.update(presentation);
      presentation.setIcon(PhpIcons.Php_icon);
      String path = myFile.getPresentableUrl();
      presentation.setPresentableText(path);
    }

    public VirtualFile getFile() {
      return myFile;
    }

    @Override
    public int getWeight() {
      return super.getWeight() + PhpPathMapper.intersectFromEnd(myRemoteFilePath, myFile.getPath(), false).length;
    }

    @Override
    public void handleDoubleClickOrEnter(SimpleTree tree, InputEvent inputEvent) {
      doOKAction();
    }

    @Override
    public void handleSelection(SimpleTree tree) {
      myLastSelectedNode = this;
    }
  }

  public class MySimpleTreeStructure extends SimpleTreeStructure {
    private final MyRootNode myRootNode;

    public MySimpleTreeStructure(@NotNull Collection<VirtualFile> candidates) {
      myRootNode = new MyRootNode(candidates);
    }

    public Object getRootElement() {
      return myRootNode;
    }
  }


  /**
   * Method generated by IntelliJ IDEA GUI Designer
   * >>> IMPORTANT!! <<<
   * DO NOT edit this method OR call it in your code!
   *
   * @noinspection ALL
   */
  private void setupUI() {
    myMainPanel = new JPanel();
    myMainPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1));
    final JPanel panel1 = new JPanel();
    panel1.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
    myMainPanel.add(panel1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                                GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                                GridConstraints.SIZEPOLICY_CAN_GROW |
                                                GridConstraints.SIZEPOLICY_WANT_GROW,
                                                GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                                GridConstraints.SIZEPOLICY_CAN_GROW |
                                                GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(300, 200), null));
    final JScrollPane scrollPane1 = new JBScrollPane();
    panel1.add(scrollPane1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                                GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                                GridConstraints.SIZEPOLICY_CAN_GROW |
                                                GridConstraints.SIZEPOLICY_WANT_GROW,
                                                GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                                GridConstraints.SIZEPOLICY_CAN_GROW |
                                                GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    myTree = new SimpleTree();
    myTree.setRootVisible(false);
    myTree.setShowsRootHandles(false);
    myTree.putClientProperty("JTree.lineStyle", "Angled");
    scrollPane1.setViewportView(myTree);
    final JPanel panel2 = new JPanel();
    panel2.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
    myMainPanel.add(panel2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                                GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                                GridConstraints.SIZEPOLICY_CAN_GROW,
                                                GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                                GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    final JLabel label1 = new JLabel();
    label1.setText("File path on server:");
    panel2.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                           GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myFilePathOnServerTextField = new JTextField();
    myFilePathOnServerTextField.setEditable(false);
    panel2.add(myFilePathOnServerTextField,
               new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL,
                                   GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                                   GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
    label1.setLabelFor(myFilePathOnServerTextField);
  }

  /**
   * @noinspection ALL
   */
  public JComponent getRootComponent() {
    return myMainPanel;
  }
}
