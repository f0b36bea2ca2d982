/*
 * Hides Composer-managed entries in the Project view while the Composer library manager reports
 * that a library update is in progress. Under the External Libraries node it drops PHP library
 * children whose source roots are all listed by the manager as roots to add. Under a PHP library
 * node it drops directory children that are such roots. When no update is in progress, or the node
 * has no project, the children pass through unchanged. DumbAware lets the tree use this provider
 * during indexing.
 */
package com.jetbrains.php.composer.lib;

import com.intellij.ide.projectView.TreeStructureProvider;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.projectView.impl.nodes.ExternalLibrariesNode;
import com.intellij.ide.projectView.impl.nodes.PsiDirectoryNode;
import com.intellij.ide.projectView.impl.nodes.SyntheticLibraryElementNode;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.SyntheticLibrary;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.config.library.PhpExternalLibrariesNodePatcher;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ComposerLibrariesNodePatcher implements TreeStructureProvider, DumbAware {
  @Override
  @NotNull
  public Collection<AbstractTreeNode> modify(@NotNull AbstractTreeNode parent,
                                             @NotNull Collection<AbstractTreeNode> children,
                                             ViewSettings settings) {
    // Under External Libraries, whole library nodes are filtered; under any other parent,
    // directories inside a PHP library node are filtered.
    if (parent instanceof ExternalLibrariesNode) {
      return filterPhpLibIfEmpty(parent, children);
    }
    else {
      final SyntheticLibraryElementNode parentNode = PhpExternalLibrariesNodePatcher.getAsPhpLibraryNode(parent);
      if (parentNode == null) {
        return children;
      }

      return filterComposerRoots(children, parentNode);
    }
  }

  private static Collection<AbstractTreeNode> filterPhpLibIfEmpty(AbstractTreeNode parent, Collection<AbstractTreeNode> children) {
    final Project project = parent.getProject();
    if (project == null) {
      return children;
    }

    final ComposerLibraryManager libraryManager = ComposerLibraryManager.getInstance(project);
    if (!libraryManager.isUpdatingLibrary()) {
      return children;
    }

    // ContainerUtil.filter builds a new list; children that are not PHP library nodes are always
    // kept.
    return ContainerUtil.filter(children, child -> !isEmptyPhpLib(child, libraryManager));
  }

  private static boolean isEmptyPhpLib(AbstractTreeNode node, ComposerLibraryManager manager) {
    final SyntheticLibraryElementNode libraryNode = PhpExternalLibrariesNodePatcher.getAsPhpLibraryNode(node);
    if (libraryNode == null) {
      return false;
    }
    final Object nodeValue = node.getValue();
    if (!(nodeValue instanceof SyntheticLibrary)) {
      return false;
    }
    final SyntheticLibrary syntheticLibrary = (SyntheticLibrary)nodeValue;
    final Collection<VirtualFile> roots = syntheticLibrary.getSourceRoots();

    // A library is hidden only if every root is pending. For example, with roots A and B where
    // only A is pending, B returns false and the library stays. A library with no roots skips the
    // loop and is hidden.
    for (VirtualFile root : roots) {
      if (!manager.isRootToAdd(root)) {
        return false;
      }
    }
    return true;
  }

  @NotNull
  private static Collection<AbstractTreeNode> filterComposerRoots(@NotNull Collection<AbstractTreeNode> children, SyntheticLibraryElementNode parentNode) {
    final Project project = parentNode.getProject();
    if (project == null) {
      return children;
    }

    final ComposerLibraryManager libraryManager = ComposerLibraryManager.getInstance(project);
    if (!libraryManager.isUpdatingLibrary()) {
      return children;
    }

    @SuppressWarnings("UnnecessaryLocalVariable")
    List<AbstractTreeNode> modifiedChildren = ContainerUtil.filter(children, child -> !isComposerRoot(child, libraryManager));

    return modifiedChildren;
  }

  private static boolean isComposerRoot(AbstractTreeNode node, ComposerLibraryManager libraryManager) {
    // Only directory nodes can be hidden here; file nodes and other node types are kept.
    if (!(node instanceof PsiDirectoryNode)) {
      return false;
    }
    final VirtualFile file = ((PsiDirectoryNode)node).getVirtualFile();

    return libraryManager.isRootToAdd(file);
  }
}
