/*
 * A dialog for choosing how a remote PHP file path from an incoming debug connection maps onto
 * local files, in one of two modes: a deployment-based form, or a file picked from a tree of the
 * given projects. The tree has a root node with one child per project, and under each project lie
 * the files that share the remote file's name, looked up lazily in the filename index. init
 * preselects the file node with the highest weight, and every tree selection or radio change runs
 * radioSelected, which switches panels and the OK button. After the dialog closes,
 * getSelectedProject, getSelectedFile and createServer read the selected mode to build a PhpServer
 * with matching path mappings.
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
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.components.JBRadioButton;
import com.intellij.ui.treeStructure.SimpleNode;
import com.intellij.ui.treeStructure.SimpleTree;
import com.intellij.ui.treeStructure.SimpleTreeBuilder;
import com.intellij.ui.treeStructure.SimpleTreeStructure;
import com.intellij.ui.treeStructure.WeightBasedComparator;
import com.intellij.util.ArrayUtil;
import com.intellij.util.NullableConsumer;
import com.intellij.util.PathMappingSettings;
import com.intellij.util.PathUtil;
import com.intellij.util.ui.JBUI;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.servers.PhpServer;
import com.jetbrains.php.util.PhpStringUtil;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import icons.PhpIcons;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.tree.TreeSelectionModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * myRemoteFilePath, myServerName and myServerPort, used throughout, come from the
 * PhpIncomingRemoteConnectionDialog superclass constructor.
 */
public class PhpDebugMappingsChooserDialog extends PhpIncomingRemoteConnectionDialog {
  private static final String HELP_ID = "php.debugging.incoming.connection";
  private JPanel myMainPanel;
  private JBRadioButton myDeploymentRadio;
  private JBRadioButton myManualRadio;
  private JPanel myManualConfigPanel;
  private SimpleTree myTree;
  private JPanel myDeploymentConfigPanel;
  private JPanel myConfigurationTypePanel;
  /**
   * Stays null when the dialog is built without deployment, so every use checks it for null first.
   */
  private @Nullable PhpMappingsFromDeploymentDetectorForm myDeploymentMappingsForm;
  private final AbstractTreeBuilder myTreeBuilder;
  /**
   * Set only by the handleSelection methods of file and project nodes; the OK state in manual mode
   * and the manual-mode getters depend on it.
   */
  private SimpleNode myLastSelectedNode;
  /**
   * Kept in a field so dispose can detach the same listener from both radio buttons.
   */
  private ActionListener myChangeTypeListener;
  private final String myDebuggerId;

  public PhpDebugMappingsChooserDialog(@NotNull String clientName, @NotNull List<Project> allProjects,
                                       @NotNull List<Project> projectsWithPathMappings, @NotNull String remoteFilePath,
                                       @NotNull String serverName,
                                       int serverPort, @NotNull String debuggerId, @NotNull String requestUri, boolean withDeployment) {
    super(clientName, remoteFilePath, serverName, serverPort, requestUri);
    // At least one project is required, since the tree offers one project node per entry.
    assert !allProjects.isEmpty();
    myDebuggerId = debuggerId;
    myMainPanel.setBorder(IdeBorderFactory.createTitledBorder(PhpBundle.message("debug.server.select.file.mapping")));
    // Without deployment, manual mode is forced and both the mode chooser and the deployment panel
    // are hidden, leaving only the tree.
    if (!withDeployment) {
      myManualRadio.setSelected(true);
      myDeploymentConfigPanel.setVisible(false);
      myConfigurationTypePanel.setVisible(false);
    }
    else {
      myDeploymentMappingsForm = createMappingsFromDeploymentForm(remoteFilePath, allProjects, projectsWithPathMappings);
      final Border emptyBorder = JBUI.Borders.empty(5, 5, 10, 10);
      myDeploymentConfigPanel.setBorder(new CompoundBorder(IdeBorderFactory.createRoundedBorder(), emptyBorder));
      myDeploymentConfigPanel.add(myDeploymentMappingsForm.getComponent(), BorderLayout.CENTER);
    }
    final Project[] projectsArray = ArrayUtil.toObjectArray(allProjects, Project.class);
    // The builder orders sibling nodes with WeightBasedComparator, so file nodes are ranked by
    // getWeight.
    myTreeBuilder = new SimpleTreeBuilder(myTree, myTree.getBuilderModel(), new MyTreeStructure(projectsArray), new WeightBasedComparator(true));
    // Tying the builder to the dialog's disposable releases it when the dialog closes.
    Disposer.register(getDisposable(), myTreeBuilder);
    // init is called last because the overridden init uses myTreeBuilder, which must already
    // exist.
    init();
  }

  @NotNull
  private PhpMappingsFromDeploymentDetectorForm createMappingsFromDeploymentForm(@NotNull String remoteFilePath,
                                                                                 @NotNull List<Project> allProjects,
                                                                                 @NotNull List<Project> projectsWithPathMappings) {
    // The form passes the file the user picked, or null, and OK is enabled only while a file is
    // present.
    NullableConsumer<VirtualFile> fileProcessor = file -> setOKActionEnabled(file != null);
    // If no project has path mappings yet, the importer form is shown over all projects and manual
    // mode starts selected; otherwise the detector form works only on projects that have mappings,
    // and deployment mode starts selected.
    if (projectsWithPathMappings.isEmpty()) {
      myManualRadio.setSelected(true);
      return new PhpMappingsFromDeploymentImporterForm(remoteFilePath, allProjects, fileProcessor);
    }
    else {
      myDeploymentRadio.setSelected(true);
      return new PhpMappingsFromDeploymentDetectorForm(remoteFilePath, projectsWithPathMappings, fileProcessor);
    }
  }

  @Override
  protected void init() {
    super.init();
    myTree.setMinSizeInRows(10);
    myTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    // The root must be built before accept can walk the file nodes.
    myTreeBuilder.initRootNode();
    // preselect the file node whose path best matches the remote file path
    final Ref<MyFileNode> nodeRef = new Ref<>();
    // Starting from Integer.MIN_VALUE lets the first visited node always win; because the test is
    // strict, a later node with an equal weight does not replace an earlier one.
    final Ref<Integer> maxWeight = new Ref<>(Integer.MIN_VALUE);
    myTreeBuilder.accept(MyFileNode.class, new TreeVisitor<MyFileNode>() {
      @Override
      public boolean visit(@NotNull MyFileNode node) {
        final int weight = node.getWeight();
        if (weight > maxWeight.get()) {
          nodeRef.set(node);
          maxWeight.set(weight);
        }

        return false;
      }
    });
    // When no project holds a file with the remote file's name, nothing is preselected.
    if (!nodeRef.isNull()) {
      myTreeBuilder.select(nodeRef.get());
    }
    myChangeTypeListener = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        radioSelected();
      }
    };
    myDeploymentRadio.addActionListener(myChangeTypeListener);
    myManualRadio.addActionListener(myChangeTypeListener);
    // Runs once so that the starting visibility and OK state match whichever radio the constructor
    // selected.
    radioSelected();
  }

  @Override
  protected void dispose() {
    super.dispose();
    if (myDeploymentMappingsForm != null) {
      myDeploymentMappingsForm.disposeUI();
    }
    myDeploymentRadio.removeActionListener(myChangeTypeListener);
    myManualRadio.removeActionListener(myChangeTypeListener);
  }

  @Nullable
  @Override
  protected JComponent createCenterPanel() {
    return myMainPanel;
  }

  /**
   * For example, in manual mode with no node selected yet, OK stays disabled until handleSelection
   * on a node sets myLastSelectedNode.
   */
  private void radioSelected() {
    myManualConfigPanel.setVisible(myManualRadio.isSelected());
    myDeploymentConfigPanel.setVisible(myDeploymentRadio.isSelected());
    // Manual mode needs a selected tree node. In deployment mode OK needs a valid form.
    setOKActionEnabled(myDeploymentRadio.isSelected()
                       ? (myDeploymentMappingsForm != null && myDeploymentMappingsForm.isValid())
                       : myLastSelectedNode != null);
  }

  public @NotNull Project getSelectedProject() {
    if (myDeploymentRadio.isSelected() && myDeploymentMappingsForm != null) {
      return myDeploymentMappingsForm.getSelectedProject();
    }
    // Manual mode requires a selected node; radioSelected keeps OK disabled until one exists.
    assert myLastSelectedNode != null;
    if (myLastSelectedNode instanceof MyProjectRootNode) {
      return ((MyProjectRootNode)myLastSelectedNode).getNodeProject();
    }
    else if (myLastSelectedNode instanceof MyFileNode) {
      return ((MyFileNode)myLastSelectedNode).getFileProject();
    }
    else {
      assert false;
    }
    return null;
  }

  @Nullable
  public VirtualFile getSelectedFile() {
    if (myDeploymentRadio.isSelected() && myDeploymentMappingsForm != null) {
      return myDeploymentMappingsForm.getSelectedFile();
    }
    assert myLastSelectedNode != null;
    // When a project node is selected, the result is null, so getPathMappings returns null and the
    // server gets no mappings.
    if (myLastSelectedNode instanceof MyFileNode) {
      return ((MyFileNode)myLastSelectedNode).getFile();
    }
    else {
      return null;
    }
  }

  /**
   * The server name is passed as both of the first two constructor arguments, together with the
   * port and debugger id from the connection.
   */
  public @NotNull PhpServer createServer() {
    final List<PathMappingSettings.PathMapping> mappings = getPathMappings();
    PhpServer server = new PhpServer(myServerName, myServerName, myServerPort, myDebuggerId, false);

    // A null result, meaning no mapping is needed or no file was chosen, leaves path mappings
    // disabled on the server.
    if (mappings != null) {
      server.setUsePathMappings(true);
      server.setMappings(mappings);
    }

    return server;
  }

  protected @Nullable List<PathMappingSettings.PathMapping> getPathMappings() {
    if (myDeploymentRadio.isSelected() && myDeploymentMappingsForm != null) {
      return myDeploymentMappingsForm.getPathMappings();
    }

    // In manual mode the mapping comes from the chosen tree file.
    final VirtualFile selectedFile = getSelectedFile();
    if (selectedFile == null) return null;

    final String localFilePath = selectedFile.getPath();
    // The two paths are compared as canonical segment arrays; if they are equal, the local file
    // already has the remote path and no mapping is needed.
    final String[] localCanonicalFilePath = PhpPathMapper.getPath(localFilePath);
    final String[] remoteCanonicalFilePath = PhpPathMapper.getPath(myRemoteFilePath);

    if (PhpStringUtil.isEquals(localCanonicalFilePath, remoteCanonicalFilePath, false)) {
      return null;
    }

    final String parentLocalPath = PathUtil.getParentPath(localFilePath);
    final String parentRemotePath = PathUtil.getParentPath(myRemoteFilePath);
    return Collections.singletonList(new PathMappingSettings.PathMapping(parentLocalPath,
                                                                         parentRemotePath));
  }

  @Override
  protected @Nullable String getHelpId() {
    return HELP_ID;
  }

  /**
   * Creates the root lazily and caches it, so every call returns the same root node.
   */
  private class MyTreeStructure extends SimpleTreeStructure {
    private final Project[] myProjects;
    private MyRootNode myRootNode;

    private MyTreeStructure(Project[] projects) {
      myProjects = projects;
    }

    @Override
    public Object getRootElement() {
      if (myRootNode == null) {
        myRootNode = new MyRootNode(myProjects);
      }

      return myRootNode;
    }
  }

  public class MyFileNode extends SimpleNode {
    private final
    VirtualFile
      myFile;
    private final com.intellij.openapi.project.Project myFileProject;

    private MyFileNode(MyProjectRootNode parent, VirtualFile file) {
      super(parent);
      myFileProject = parent.getNodeProject();
      myFile = file;
    }

    @Override
    public SimpleNode[] getChildren() {
      return NO_CHILDREN;
    }

    @Override
    protected void update(PresentationData presentation) {
      super.update(presentation);
      presentation.setIcon(PhpIcons.Php_icon);
      // The project base directory is asserted to be non-null, but the label shows only the file's
      // presentable URL.
      final VirtualFile myProjectBaseDir = myFileProject.getBaseDir();
      assert myProjectBaseDir != null;
      presentation.setPresentableText(myFile.getPresentableUrl());
    }

    public VirtualFile getFile() {
      return myFile;
    }

    public com.intellij.openapi.project.Project getFileProject() {
      return myFileProject;
    }

    @Override
    public int getWeight() {
      // Adds to the base weight the length of the array that PhpPathMapper.intersectFromEnd
      // returns for the remote path and this file's path; init uses this value to preselect a
      // node, and the builder uses it to order nodes.
      return super.getWeight() + PhpPathMapper.intersectFromEnd(PhpDebugMappingsChooserDialog.this.myRemoteFilePath, myFile.getPath(), false).length;
    }

    @Override
    public void handleDoubleClickOrEnter(SimpleTree tree, InputEvent inputEvent) {
      // Double-click or Enter on a file confirms the dialog at once with that file.
      doOKAction();
    }

    @Override
    public void handleSelection(SimpleTree tree) {
      myLastSelectedNode = this;
      radioSelected();
    }

    @Override
    public @NotNull Object [] getEqualityObjects() {
      return new Object[] {myFile};
    }
  }

  private class MyRootNode extends SimpleNode {
    private final
    MyProjectRootNode[]
      myChildren;

    private MyRootNode(Project[] projects) {
      // One project node per project, kept in the order the projects were given.
      final ArrayList<PhpDebugMappingsChooserDialog.MyProjectRootNode> children = new ArrayList<>();

      for(Project project: projects) {
        children.add(new MyProjectRootNode(this, project));
      }

      myChildren = children.toArray(new MyProjectRootNode[0]);
    }

    @Override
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

    @Override
    public SimpleNode[] getChildren() {
      // Children are computed on first access and then cached, so a file added later does not
      // appear. The index lookup matches only on the remote path's file name, across the project's
      // whole scope, and runs in a read action.
      if (myChildren == null) {
        final Collection<VirtualFile> candidates = ReadAction.compute(() -> FilenameIndex.getVirtualFilesByName(myNodeProject,
                                                    PathUtil.getFileName(myRemoteFilePath), GlobalSearchScope.allScope(myNodeProject)));

        final Collection<MyFileNode> children = new ArrayList<>();

        for(VirtualFile candidate: candidates) {
          children.add(new MyFileNode(this, candidate));
        }

        myChildren = children.toArray(new MyFileNode[0]);
      }

      return myChildren;
    }

    public Project getNodeProject() {
      return myNodeProject;
    }

    @Override
    public @NotNull Object[] getEqualityObjects() {
      // Node identity rests on the project, matching how file nodes compare by file.
      return new Object[] {myNodeProject};
    }

    @Override
    protected void update(PresentationData presentation) {
      super.update(presentation);
      presentation.setIcon(com.jetbrains.php.PhpIcons.PROJECT_ICON);
      presentation.setPresentableText(myNodeProject.getName());
    }

    @Override
    public void handleSelection(SimpleTree tree) {
      // A project node counts as a selection and enables OK in manual mode, although
      // getSelectedFile then returns null.
      myLastSelectedNode = this;
      radioSelected();
    }
  }
}
