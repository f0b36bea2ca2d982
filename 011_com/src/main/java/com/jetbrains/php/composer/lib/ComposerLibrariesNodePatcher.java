/*
 * Hides Composer-managed library content in the project view tree. When the parent is the external
 * libraries node, it drops each PHP library entry whose roots are all Composer roots. When the
 * parent is itself a PHP library node, it drops directory children that are Composer roots. Both
 * paths end in the same per-file check, which asks a ComposerLibraryService chosen for that file
 * whether library updating is on and whether the file is a root to add.
 */
package com.jetbrains.php.composer.lib;

import com.intellij.ide.projectView.TreeStructureProvider;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.projectView.impl.nodes.ExternalLibrariesNode;
import com.intellij.ide.projectView.impl.nodes.ExternalLibrariesWorkspaceModelNode;
import com.intellij.ide.projectView.impl.nodes.PsiDirectoryNode;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.config.library.PhpExternalLibrariesNodePatcher;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;

public final class ComposerLibrariesNodePatcher implements TreeStructureProvider, DumbAware {
  @Override
  public @NotNull Collection<AbstractTreeNode<?>> modify(@NotNull AbstractTreeNode<?> parent,
                                                         @NotNull Collection<AbstractTreeNode<?>> children,
                                                         ViewSettings settings) {
    // At the external libraries level, whole PHP library entries are pruned rather than single
    // directories.
    if (parent instanceof ExternalLibrariesNode) {
      return filterPhpLibIfEmpty(((ExternalLibrariesNode)parent), children);
    }

    // getAsPhpLibraryNode returns null for nodes that are not PHP library nodes, and their
    // children are returned unchanged.
    ExternalLibrariesWorkspaceModelNode parentNode = PhpExternalLibrariesNodePatcher.getAsPhpLibraryNode(parent);
    if (parentNode != null) {
      return filterComposerRoots(children, parentNode);
    }

    return children;
  }

  @Unmodifiable
  private static Collection<AbstractTreeNode<?>> filterPhpLibIfEmpty(ExternalLibrariesNode parent, Collection<AbstractTreeNode<?>> children) {
    Project project = parent.getProject();
    // Without a project no services can be queried, so nothing is filtered.
    if (project == null) return children;
    return ContainerUtil.filter(children, node -> !isEmptyPhpLib(node, project));
  }

  private static boolean isEmptyPhpLib(AbstractTreeNode<?> node, Project project) {
    var rootNode = PhpExternalLibrariesNodePatcher.getAsPhpLibraryNode(node);
    if (rootNode == null) return false;

    // When the project's Composer data says library updating is off, no library counts as empty
    // and none is hidden.
    if (!ComposerDataService.getInstance(project).isUpdateLibrary()) return false;

    Collection<VirtualFile> roots = rootNode.getRoots();

    // A library counts as empty only if every root is a Composer root. A library with zero roots
    // finishes the loop and returns true, so it is hidden as well.
    for (VirtualFile root : roots) {
      // Lets a cancelled tree build stop while a long list of roots is being checked.
      ProgressManager.checkCanceled();
      if (!isComposerRoot(project, root)) return false;
    }

    return true;
  }

  @Unmodifiable
  private static @NotNull Collection<AbstractTreeNode<?>> filterComposerRoots(@NotNull Collection<AbstractTreeNode<?>> children,
                                                                              ExternalLibrariesWorkspaceModelNode parentNode) {
    Project project = parentNode.getProject();
    if (project == null) return children;

    // Only PsiDirectoryNode children can be removed here; see isComposerRoot(AbstractTreeNode),
    // which returns false for every other node kind.
    List<AbstractTreeNode<?>> childrenNonComposer =
      ContainerUtil.filter(children, node -> !ComposerLibrariesNodePatcher.isComposerRoot(node));

    return childrenNonComposer;
  }

  private static boolean isComposerRoot(AbstractTreeNode<?> node) {
    if (node instanceof PsiDirectoryNode) {
      VirtualFile file = ((PsiDirectoryNode)node).getVirtualFile();
      return ComposerLibrariesNodePatcher.isComposerRoot(node.getProject(), file);
    }

    return false;
  }

  /**
   * The service comes from the factory for this project and file. It must report that it is
   * updating the library and that the file is a root to add; either answer being false keeps the
   * node.
   */
  private static boolean isComposerRoot(Project project, @Nullable VirtualFile file) {
    ComposerLibraryService composerLibraryService = ComposerLibraryServiceFactory.getInstance(project, file);
    if (!composerLibraryService.isUpdatingLibrary()) {
      return false;
    }

    return composerLibraryService.isRootToAdd(file);
  }
}
