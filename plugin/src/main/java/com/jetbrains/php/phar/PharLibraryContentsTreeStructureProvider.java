/*
 * Adjusts the project view for phar archives. Under the External Libraries node, if a library
 * named "PHARS" is present, its node is removed and the "PHP" library node is replaced by one that
 * also claims the files of the "PHARS" library. Everywhere else, file nodes whose file type is the
 * phar type are replaced with PsiPharFileNode. getData supplies find-usages targets only when
 * every selected node is a phar node, by mapping each to the directory at the same path in the
 * phar file system.
 */
package com.jetbrains.php.phar;

import com.intellij.find.findUsages.PsiElement2UsageTargetAdapter;
import com.intellij.ide.projectView.TreeStructureProvider;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.projectView.impl.nodes.ExternalLibrariesNode;
import com.intellij.ide.projectView.impl.nodes.NamedLibraryElementNode;
import com.intellij.ide.projectView.impl.nodes.PsiFileNode;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.usages.UsageView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PharLibraryContentsTreeStructureProvider implements TreeStructureProvider {
  public Collection<AbstractTreeNode> modify(final AbstractTreeNode parent, final Collection<AbstractTreeNode> children, final ViewSettings settings) {

    final Project project = parent.getProject();
    // Without a project the children are returned as they are.
    if (project == null) return children;

    if (parent instanceof ExternalLibrariesNode) {
      return filterLibraryNodes(children, project);
    }
    else {
      // Keeps the original order, swapping only phar file nodes.
      final List<AbstractTreeNode> refreshedChildren = new ArrayList<>(children.size());
      for (AbstractTreeNode child : children) {
        if (isPharRoot(child)) {
          refreshedChildren.add(new PsiPharFileNode(child.getProject(), ((PsiFileNode)child).getValue(), ((PsiFileNode)child).getSettings()));
        }
        else {
          refreshedChildren.add(child);
        }
      }
      return refreshedChildren;
    }
  }

  private static boolean isPharRoot(AbstractTreeNode unknownChild) {
    if (!(unknownChild instanceof PsiFileNode)) {
      return false;
    }
    final PsiFileNode child = (PsiFileNode)unknownChild;
    final VirtualFile file = child.getVirtualFile();
    return file != null && file.getFileType() == PharFileType.INSTANCE;
  }

  /**
   * For example, children [PHP, PHARS, Other] become [wrapped PHP, Other]; without a "PHARS" node
   * the input collection is returned unchanged.
   */
  private static Collection<AbstractTreeNode> filterLibraryNodes(final Collection<AbstractTreeNode> children, final Project project) {
    final List<AbstractTreeNode> result = new ArrayList<>(children.size());

    NamedLibraryElementNode pharLibrary = null;
    for (AbstractTreeNode child : children) {
      if (child instanceof NamedLibraryElementNode) {
        NamedLibraryElementNode lib = (NamedLibraryElementNode)child;
        // Only the first library named "PHARS" is used.
        if ("PHARS".equals(child.getName())) {
          pharLibrary = lib;
          break;
        }
      }
    }

    if (pharLibrary == null) return children;

    for (AbstractTreeNode child : children) {
      if (child instanceof NamedLibraryElementNode) {
        final NamedLibraryElementNode lib = (NamedLibraryElementNode)child;
        if ("PHP".equals(child.getName())) {
          final NamedLibraryElementNode finalPharLibrary = pharLibrary;
          // Keeps the original library value and settings, and widens only contains.
          result.add(new NamedLibraryElementNode(project, lib.getValue(), lib.getSettings()) {
            @Override
            public boolean contains(@NotNull final VirtualFile file) {
              if (super.contains(file)) return true;

              final ProjectFileIndex index = ProjectRootManager.getInstance(getProject()).getFileIndex();
              VirtualFile baseDir = project.getBaseDir();
              // The PHP library's own files are checked first; otherwise files in project content
              // under the base directory are not claimed through the "PHARS" library.
              if (index.isInContent(file) && baseDir != null && VfsUtilCore.isAncestor(baseDir, file, false)) {
                return false;
              }

              return finalPharLibrary.contains(file);
            }
          });
        }
        else if (pharLibrary != lib) {
          result.add(child);
        }
      }
      else {
        result.add(child);
      }
    }

    return result;
  }

  public Object getData(final Collection<AbstractTreeNode> selected, final String dataName) {
    // All or nothing: one non-phar node, or any lookup that fails, makes the whole result null.
    if (UsageView.USAGE_TARGETS_KEY.is(dataName)) {
      List<PsiDirectory> dirs = new ArrayList<>();
      final PharFileSystem fs = PharFileSystem.getInstance();
      PsiManager manager = null;
      for (AbstractTreeNode node : selected) {
        if (!(node instanceof PsiPharFileNode)) return null;
        PsiFile localPsiFile = ((PsiPharFileNode)node).getValue();
        final VirtualFile localFile = localPsiFile.getVirtualFile();
        if (localFile == null) return null;
        // The local path of a .phar file, looked up in the phar file system, gives the archive
        // root, which is then resolved as a directory.
        final VirtualFile pharFile = fs.findFileByPath(localFile.getPath());
        if (pharFile == null) return null;

        // The PsiManager is taken from the first node's project and reused for the rest of the
        // selection.
        if (manager == null) {
          final Project project = node.getProject();
          if (project == null) return null;
          manager = PsiManager.getInstance(project);
        }

        final PsiDirectory pharDir = manager.findDirectory(pharFile);
        if (pharDir == null) return null;
        dirs.add(pharDir);
      }

      final PsiDirectory[] dirsArray = dirs.toArray(new PsiDirectory[dirs.size()]);
      return PsiElement2UsageTargetAdapter.convert(dirsArray);
    }

    return null;
  }

}
