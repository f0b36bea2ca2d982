/*
 * Adjusts the project view for phar archives and supplies Find Usages targets for them. Under the
 * external libraries node, modify folds the "PHARS" library node into the "PHP" one. Elsewhere it
 * replaces each plain file node of phar type with a PsiPharFileNode. getData accepts only those
 * PsiPharFileNode nodes, mapping each to its root directory in the phar file system, so usages are
 * looked up for the archive as a directory.
 */
package com.jetbrains.php.phar;

import com.intellij.find.findUsages.PsiElement2UsageTargetAdapter;
import com.intellij.ide.projectView.TreeStructureProvider;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.projectView.impl.nodes.ExternalLibrariesNode;
import com.intellij.ide.projectView.impl.nodes.NamedLibraryElement;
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
  @NotNull
  @Override
  public Collection<AbstractTreeNode> modify(@NotNull AbstractTreeNode parent, @NotNull Collection<AbstractTreeNode> children, ViewSettings settings) {
    Project project = parent.getProject();
    if (project == null) {
      return children;
    }

    if (parent instanceof ExternalLibrariesNode) {
      return filterLibraryNodes(children, project);
    }

    // Child order is kept; a phar node is rebuilt from the original node's file and settings.
    List<AbstractTreeNode> result = new ArrayList<AbstractTreeNode>(children.size());
    for (AbstractTreeNode child : children) {
      if (isPharRoot(child)) {
        //noinspection unchecked
        result.add(new PsiPharFileNode(child.getProject(), ((PsiFileNode)child).getValue(), ((PsiFileNode)child).getSettings()));
      }
      else {
        result.add(child);
      }
    }

    return result;
  }

  private static boolean isPharRoot(AbstractTreeNode unknownChild) {
    if (!(unknownChild instanceof PsiFileNode)) {
      return false;
    }

    PsiFileNode child = (PsiFileNode)unknownChild;
    VirtualFile file = child.getVirtualFile();
    // Nodes that are not file nodes, have no virtual file, or are of another file type are left as
    // they are.
    return file != null && file.getFileType() == PharFileType.INSTANCE;
  }

  /**
   * Merges the "PHARS" library node into the "PHP" library node, which also hides project content files.
   */
  private static Collection<AbstractTreeNode> filterLibraryNodes(Collection<AbstractTreeNode> children, Project project) {
    List<AbstractTreeNode> result = new ArrayList<AbstractTreeNode>(children.size());

    NamedLibraryElementNode pharLibrary = null;
    for (AbstractTreeNode child : children) {
      // Only the first node named "PHARS" is used; with none, the children come back unchanged.
      if (child instanceof NamedLibraryElementNode && "PHARS".equals(child.getName())) {
        pharLibrary = (NamedLibraryElementNode)child;
        break;
      }
    }
    if (pharLibrary == null) {
      return children;
    }

    for (AbstractTreeNode child : children) {
      if (child instanceof NamedLibraryElementNode && "PHP".equals(child.getName())) {
        NamedLibraryElementNode lib = (NamedLibraryElementNode)child;
        // A copy is needed because pharLibrary is reassigned above and the anonymous class can
        // capture only a final local.
        final NamedLibraryElementNode finalPharLibrary = pharLibrary;
        result.add(new NamedLibraryElementNode(project, (NamedLibraryElement)lib.getValue(), lib.getSettings()) {
          @Override
          public boolean contains(@NotNull VirtualFile file) {
            // Checks run in order: files of the PHP library itself are always included; project
            // content files under the base directory are then refused even if the phar library
            // holds them; any other file is included when the phar library contains it.
            if (super.contains(file)) {
              return true;
            }

            ProjectFileIndex projectFileIndex = ProjectRootManager.getInstance(getProject()).getFileIndex();
            VirtualFile baseDir = project.getBaseDir();
            if (projectFileIndex.isInContent(file) && baseDir != null && VfsUtilCore.isAncestor(baseDir, file, false)) {
              return false;
            }

            return finalPharLibrary.contains(file);
          }
        });
      }
      else if (pharLibrary != child) {
        result.add(child);
      }
    }

    return result;
  }

  @Override
  public Object getData(Collection<AbstractTreeNode> selected, String dataName) {
    // Only the usage-targets key is answered; every other key gets null.
    if (UsageView.USAGE_TARGETS_KEY.is(dataName)) {
      List<PsiDirectory> dirs = new ArrayList<PsiDirectory>();

      PharFileSystem fs = PharFileSystem.getInstance();
      PsiManager manager = null;
      for (AbstractTreeNode node : selected) {
        // All or nothing: a node that is not a phar node, or whose file, phar root or directory
        // cannot be found, makes the whole result null.
        if (!(node instanceof PsiPharFileNode)) {
          return null;
        }

        PsiFile localPsiFile = ((PsiPharFileNode)node).getValue();
        if (localPsiFile == null) {
          return null;
        }

        VirtualFile localFile = localPsiFile.getVirtualFile();
        if (localFile == null) {
          return null;
        }

        // Looks up the local archive path in the phar file system, which gives the archive's root
        // there.
        VirtualFile pharFile = fs.findFileByPath(localFile.getPath());
        if (pharFile == null) {
          return null;
        }

        // The PsiManager comes from the first node's project and is reused for the rest of the
        // selection.
        if (manager == null) {
          Project project = node.getProject();
          if (project == null) {
            return null;
          }

          manager = PsiManager.getInstance(project);
        }

        PsiDirectory pharDir = manager.findDirectory(pharFile);
        if (pharDir == null) {
          return null;
        }

        dirs.add(pharDir);
      }

      PsiDirectory res[] = new PsiDirectory[dirs.size()];
      dirs.toArray(res);
      return PsiElement2UsageTargetAdapter.convert(res);
    }

    return null;
  }
}
