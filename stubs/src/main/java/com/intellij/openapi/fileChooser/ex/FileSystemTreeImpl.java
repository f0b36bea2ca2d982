// Stand-in for the IDE platform's FileSystemTreeImpl: the tree of a file chooser; reads the selection, builds no nodes.
package com.intellij.openapi.fileChooser.ex;

import com.intellij.ide.util.treeView.NodeDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.impl.FileComparator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.treeStructure.Tree;
import com.intellij.util.ui.tree.TreeUtil;

import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

public class FileSystemTreeImpl {
  private final Tree myTree;

  public FileSystemTreeImpl(Project project, FileChooserDescriptor descriptor, Tree tree, TreeCellRenderer renderer,
                            Runnable onInitialized, Function<? super TreePath, String> speedSearchConverter) {
    // The descriptor and speed-search converter are ignored, and onInitialized never runs here,
    // unlike the platform, which builds the tree's model and then calls it.
    myTree = tree;
    if (renderer != null) tree.setCellRenderer(renderer);
  }

  protected Comparator<? super NodeDescriptor<?>> getFileComparator() {
    return FileComparator.getInstance();
  }

  public VirtualFile[] getSelectedFiles() {
    List<VirtualFile> files = new ArrayList<>();
    TreePath[] paths = myTree.getSelectionPaths();
    for (TreePath path : paths == null ? new TreePath[0] : paths) {
      if (TreeUtil.getLastUserObject(path) instanceof FileNodeDescriptor descriptor && descriptor.getElement().getFile() != null) {
        files.add(descriptor.getElement().getFile());
      }
    }
    return files.toArray(VirtualFile.EMPTY_ARRAY);
  }

  public void updateTree() {
  }
}
