/*
 * Hides Composer library entries in the project tree while a Composer library update is running.
 * Under the external-libraries node, it drops PHP library nodes whose source roots are all still
 * pending addition. Under a PHP library node, it drops directory children that are pending roots.
 * Both paths ask ComposerLibraryService.isRootToAdd about each root. When no update runs or the
 * project is null, children pass through unchanged.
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

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposerLibrariesNodePatcher implements TreeStructureProvider, DumbAware {

  @NotNull
  @Override
  public Collection<AbstractTreeNode<?>> modify(@NotNull AbstractTreeNode<?> parent, @NotNull Collection<AbstractTreeNode<?>> children, ViewSettings settings) {
    // The external-libraries parent is checked first. Any other parent must be recognized as a PHP
    // library node, or its children are returned untouched.
    if (parent instanceof ExternalLibrariesNode) {
      return filterPhpLibIfEmpty((ExternalLibrariesNode)parent, children);
    }
    SyntheticLibraryElementNode parentNode = PhpExternalLibrariesNodePatcher.getAsPhpLibraryNode(parent);
    if (parentNode == null) {
      return children;
    }
    return filterComposerRoots(children, parentNode);
  }

  private static Collection<AbstractTreeNode<?>> filterPhpLibIfEmpty(@NotNull ExternalLibrariesNode parent, @NotNull Collection<AbstractTreeNode<?>> children) {
    Project project = parent.getProject();
    if (project == null) return children;
    @Nullable VirtualFile context = parent.getVirtualFile();
    final ComposerLibraryService libraryManager = ComposerLibraryServiceFactory.getInstance(project, context);
    // Filtering happens only during an update, so outside it the tree shows every library.
    if (!libraryManager.isUpdatingLibrary()) return children;

    return ContainerUtil.filter(children, node -> !isEmptyPhpLib((AbstractTreeNode)node, libraryManager));
  }


  /**
   * Returns true only for a PHP library node backed by a SyntheticLibrary whose every source root
   * is pending. A library with no source roots counts as empty: the loop is skipped and true is
   * returned, so that node is hidden too.
   */
  private static boolean isEmptyPhpLib(AbstractTreeNode<?> node, final ComposerLibraryService libraryManager) {
    SyntheticLibraryElementNode phpLibraryNode = PhpExternalLibrariesNodePatcher.getAsPhpLibraryNode(node);
    if (phpLibraryNode == null) return false;

    Object nodeValue = node.getValue();
    if (nodeValue instanceof SyntheticLibrary) {
      SyntheticLibrary library = (SyntheticLibrary)nodeValue;
      Collection<VirtualFile> roots = library.getSourceRoots();
      for (VirtualFile root : roots) {
        // A single root that is not pending is enough to keep the library visible.
        if (!libraryManager.isRootToAdd(root)) {
          return false;
        }
      }
      return true;
    }
    return false;
  }

  @NotNull
  private static Collection<AbstractTreeNode<?>> filterComposerRoots(@NotNull Collection<AbstractTreeNode<?>> children,
                                                          SyntheticLibraryElementNode parentNode) {
    Project project = parentNode.getProject();
    if (project == null) return children;
    final ComposerLibraryService libraryManager = ComposerLibraryService.getInstance(project);
    if (!libraryManager.isUpdatingLibrary()) return children;
    return ContainerUtil.filter(children, node -> !isComposerRoot((AbstractTreeNode)node, libraryManager));
  }

  /**
   * Only directory nodes can be removed; files and other node kinds are always kept.
   */
  private static boolean isComposerRoot(AbstractTreeNode<?> node, final ComposerLibraryService libraryManager) {
    if (!(node instanceof PsiDirectoryNode)) {
      return false;
    }
    VirtualFile file = ((PsiDirectoryNode)node).getVirtualFile();
    return libraryManager.isRootToAdd(file);
  }
}
