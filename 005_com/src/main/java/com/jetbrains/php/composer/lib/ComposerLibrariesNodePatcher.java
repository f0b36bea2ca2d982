/*
 * Hides Composer-managed directories from the project tree while a Composer library update is
 * running. `modify` branches on the parent node. Under the external-libraries node it drops PHP
 * library entries whose roots are all pending Composer roots. Under a PHP library node it drops
 * directory children that are pending roots. Both paths end in the two-argument `isComposerRoot`,
 * which asks the `ComposerLibraryService` for that project and file.
 */
package com.jetbrains.php.composer.lib;

import com.intellij.ide.projectView.TreeStructureProvider;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.projectView.impl.nodes.ExternalLibrariesNode;
import com.intellij.ide.projectView.impl.nodes.ExternalLibrariesWorkspaceModelNode;
import com.intellij.ide.projectView.impl.nodes.PsiDirectoryNode;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.config.library.PhpExternalLibrariesNodePatcher;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposerLibrariesNodePatcher implements TreeStructureProvider, DumbAware {
  @Override
  public @NotNull Collection<AbstractTreeNode<?>> modify(@NotNull AbstractTreeNode<?> parent,
                                                         @NotNull Collection<AbstractTreeNode<?>> children,
                                                         ViewSettings settings) {
    // Children of the external-libraries node are whole library entries, so this branch filters
    // libraries rather than directories.
    if (parent instanceof ExternalLibrariesNode) {
      return filterPhpLibIfEmpty((ExternalLibrariesNode)parent, children);
    }

    // Any other parent that is not a PHP library node gets its children back unchanged.
    ExternalLibrariesWorkspaceModelNode libraryNode = PhpExternalLibrariesNodePatcher.getAsPhpLibraryNode(parent);
    if (libraryNode == null) {
      return children;
    }

    return filterComposerRoots(children, libraryNode);
  }

  private static Collection<AbstractTreeNode<?>> filterPhpLibIfEmpty(ExternalLibrariesNode parent, Collection<AbstractTreeNode<?>> children) {
    Project project = parent.getProject();
    // Without a project no service can be looked up, so nothing is hidden.
    if (project == null) {
      return children;
    }

    return ContainerUtil.filter(children, (child) -> !isEmptyPhpLib(child, project));
  }

  // A PHP library node is considered empty when all of its roots are composer roots pending addition
  private static boolean isEmptyPhpLib(AbstractTreeNode<?> node, Project project) {
    ExternalLibrariesWorkspaceModelNode libraryNode = PhpExternalLibrariesNodePatcher.getAsPhpLibraryNode(node);
    if (libraryNode == null) {
      return false;
    }

    Collection<VirtualFile> roots = libraryNode.getRoots();
    // A library with no roots never reaches the false return, so it counts as empty and is
    // filtered out.
    for (VirtualFile root : roots) {
      if (!isComposerRoot(project, root)) {
        return false;
      }
    }
    return true;
  }

  private static @NotNull Collection<AbstractTreeNode<?>> filterComposerRoots(@NotNull Collection<AbstractTreeNode<?>> children,
                                                                              ExternalLibrariesWorkspaceModelNode parentNode) {

    Project project = parentNode.getProject();
    // This check only guards the parent; each child is later tested against its own project.
    if (project == null) {
      return children;
    }

    return ContainerUtil.filter(children, (child) -> !isComposerRoot(child));
  }

  private static boolean isComposerRoot(AbstractTreeNode<?> node) {
    // Only directory nodes can match, so file and other nodes are always kept.
    if (!(node instanceof PsiDirectoryNode)) {
      return false;
    }

    VirtualFile virtualFile = ((PsiDirectoryNode)node).getVirtualFile();
    return isComposerRoot(node.getProject(), virtualFile);
  }

  private static boolean isComposerRoot(Project project, @Nullable VirtualFile virtualFile) {
    ComposerLibraryService service = ComposerLibraryServiceFactory.getInstance(project, virtualFile);
    // Outside an update nothing counts as a Composer root, which leaves the tree as it is.
    if (!service.isUpdatingLibrary()) {
      return false;
    }

    return service.isRootToAdd(virtualFile);
  }
}
