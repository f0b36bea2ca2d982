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
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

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
import javax.swing.border.TitledBorder;
import javax.swing.tree.TreeSelectionModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDebugFileChooserDialog extends PhpIncomingRemoteConnectionDialog
{
    private JPanel myCenterPanel;
    private SimpleTree myTree;
    private AbstractTreeBuilder myTreeBuilder;
    private SimpleNode myLastSelectedNode;

    public PhpDebugFileChooserDialog(@NotNull String instanceName,
                                     @NotNull Project[] projects,
                                     @NotNull String remoteFilePath,
                                     @NotNull String remoteServerName,
                                     int remoteServerPort,
                                     @NotNull String debugFilePath)
    {
        super(instanceName, remoteFilePath, remoteServerName, remoteServerPort, debugFilePath);

        setupUI();
        assert projects.length > 0;
        myTreeBuilder = new SimpleTreeBuilder(
                myTree,
                myTree.getBuilderModel(),
                new MyTreeStructure(projects),
                new WeightBasedComparator(true)
        );
        Disposer.register(getDisposable(), myTreeBuilder);
        init();
    }

    @Override
    protected void init()
    {
        super.init();
        // OK is enabled once a project or file node is selected.
        setOKActionEnabled(false);
        myTree.setMinSizeInRows(10);
        myTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        myTreeBuilder.initRootNode();
        final Ref<MyFileNode> nodeRef = new Ref<MyFileNode>();
        final Ref<Integer> maxWeight = new Ref<Integer>(Integer.MIN_VALUE);
        myTreeBuilder.accept(MyFileNode.class, new TreeVisitor<MyFileNode>() {
            @Override
            public boolean visit(MyFileNode node) {
                final int weight = node.getWeight();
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
    }

    @Override
    protected String getDimensionServiceKey()
    {
        return "PhpDebugFileChooserDialog";
    }

    @Override
    public JComponent getPreferredFocusedComponent()
    {
        return myTree;
    }

    @Override
    protected JComponent createCenterPanel()
    {
        return myCenterPanel;
    }

    @NotNull
    public Project getSelectedProject()
    {
        assert myLastSelectedNode != null;
        if (myLastSelectedNode instanceof MyProjectRootNode) {
            final Project project = ((MyProjectRootNode)myLastSelectedNode).getNodeProject();
            if (project != null) {
                return project;
            }
        }
        else if (myLastSelectedNode instanceof MyFileNode) {
            final Project project = ((MyFileNode)myLastSelectedNode).getFileProject();
            if (project != null) {
                return project;
            }
        }
        else {
            assert false;
        }
        throw new IllegalStateException();
    }

    @Nullable
    public VirtualFile getSelectedFile()
    {
        assert myLastSelectedNode != null;
        if (myLastSelectedNode instanceof MyFileNode) {
            return ((MyFileNode)myLastSelectedNode).getFile();
        }
        return null;
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void setupUI()
    {
        myCenterPanel = new JPanel();
        myCenterPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        myCenterPanel.add(panel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(300, 200), null));
        panel1.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, null));
        final JBScrollPane jBScrollPane1 = new JBScrollPane();
        panel1.add(jBScrollPane1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(400, 300), null));
        myTree = new SimpleTree();
        myTree.setRootVisible(false);
        myTree.setShowsRootHandles(true);
        myTree.setEditable(false);
        myTree.putClientProperty("JTree.lineStyle", "Angled");
        jBScrollPane1.setViewportView(myTree);
        final JLabel label1 = new JLabel();
        label1.setText("Select a project or a file to debug");
        panel1.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED,
                GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        new ButtonGroup();
    }

    /**
     * @noinspection ALL
     */
    public JComponent getRootComponent()
    {
        return myCenterPanel;
    }

    private class MyTreeStructure extends SimpleTreeStructure
    {
        private final Project[] myProjects;
        private MyRootNode myRootNode;

        private MyTreeStructure(Project[] projects)
        {
            myProjects = projects;
        }

        @Override
        public Object getRootElement()
        {
            if (myRootNode == null) {
                myRootNode = new MyRootNode(myProjects);
            }
            return myRootNode;
        }
    }

    private class MyRootNode extends SimpleNode
    {
        private MyProjectRootNode[] myChildren;

        private MyRootNode(Project[] projects)
        {
            final Collection<MyProjectRootNode> children = new ArrayList<MyProjectRootNode>();
            for (Project p : projects) {
                children.add(new MyProjectRootNode(this, p));
            }
            myChildren = children.toArray(new MyProjectRootNode[children.size()]);
        }

        @Override
        public SimpleNode[] getChildren()
        {
            return myChildren;
        }
    }

    public class MyProjectRootNode extends SimpleNode
    {

        private final Project myNodeProject;
        private SimpleNode[] myChildren;

        private MyProjectRootNode(final SimpleNode parent, Project project)
        {
            super(parent);
            myNodeProject = project;
        }

        @Override
        public SimpleNode[] getChildren()
        {
            if (myChildren == null) {
                final Collection<VirtualFile> candidates = ApplicationManager.getApplication().runReadAction(new Computable<Collection<VirtualFile>>() {
                    @Override
                    public Collection<VirtualFile> compute() {
                        return FilenameIndex.getVirtualFilesByName(
                                myNodeProject,
                                PathUtil.getFileName(myRemoteFilePath),
                                GlobalSearchScope.allScope(myNodeProject)
                        );
                    }
                });
                final Collection<MyFileNode> children = new ArrayList<MyFileNode>();
                for (VirtualFile file : candidates) {
                    children.add(new MyFileNode(this, file));
                }
                myChildren = children.toArray(new MyFileNode[children.size()]);
            }
            return myChildren;
        }

        public Project getNodeProject()
        {
            return myNodeProject;
        }

        @Override
        public Object[] getEqualityObjects()
        {
            return new Object[]{myNodeProject};
        }

        protected void update(PresentationData presentation)
        {
            super.update(presentation);
            presentation.setOpenIcon(PhpIcons.PROJECT_ICON);
            presentation.setClosedIcon(PhpIcons.PROJECT_ICON);
            presentation.setPresentableText(myNodeProject.getName());
        }

        @Override
        public void handleSelection(SimpleTree tree)
        {
            myLastSelectedNode = this;
            setOKActionEnabled(true);
        }
    }

    public class MyFileNode extends SimpleNode
    {
        private final VirtualFile myFile;
        private Project myFileProject;

        private MyFileNode(MyProjectRootNode parent, VirtualFile file)
        {
            super(parent);
            myFileProject = parent.getNodeProject();
            myFile = file;
        }

        @Override
        public SimpleNode[] getChildren()
        {
            return NO_CHILDREN;
        }

        @Override
        protected void update(PresentationData presentation)
        {
            super.update(presentation);
            presentation.setOpenIcon(PhpFileType.ICON);
            presentation.setClosedIcon(PhpFileType.ICON);
            final VirtualFile myProjectBaseDir = myFileProject.getBaseDir();
            assert myProjectBaseDir != null;
            presentation.setPresentableText(myFile.getPresentableUrl());
        }

        public VirtualFile getFile()
        {
            return myFile;
        }

        public Project getFileProject()
        {
            return myFileProject;
        }

        @Override
        public int getWeight()
        {
            return super.getWeight() + PhpPathMapper.intersectFromEnd(myRemoteFilePath, myFile.getPath(), false).length;
        }

        @Override
        public void handleDoubleClickOrEnter(SimpleTree tree, InputEvent inputEvent)
        {
            doOKAction();
        }

        @Override
        public void handleSelection(SimpleTree tree)
        {
            myLastSelectedNode = this;
            setOKActionEnabled(true);
        }

        @Override
        public Object[] getEqualityObjects()
        {
            return new Object[]{myFile};
        }

    }
}
