/*
 * Reworks the project view tree in PhpStorm only: every External Libraries node is swapped for a
 * subclass that navigates to the PHP include path settings. It also offers a test that picks out
 * the synthetic library node named "PHP", and a node type that shows a set of roots as directories
 * under a chosen name.
 */
package com.jetbrains.php.config.library;

import com.intellij.ide.projectView.PresentationData;
import com.intellij.ide.projectView.ProjectViewNode;
import com.intellij.ide.projectView.TreeStructureProvider;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.projectView.impl.nodes.ExternalLibrariesNode;
import com.intellij.ide.projectView.impl.nodes.PsiDirectoryNode;
import com.intellij.ide.projectView.impl.nodes.SyntheticLibraryElementNode;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.NavigatableWithText;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiManager;
import com.intellij.util.PlatformUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpProjectConfigurable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpExternalLibrariesNodePatcher implements TreeStructureProvider, DumbAware {

  @NotNull
  @Override
  public Collection<AbstractTreeNode> modify(@NotNull AbstractTreeNode parent,
                                             @NotNull Collection<AbstractTreeNode> children,
                                             ViewSettings settings) {
    // In other IDEs the children are returned as given; in PhpStorm each child is mapped through
    // patch.
    if (!PlatformUtils.isPhpStorm()) return children;
    return ContainerUtil.map(children, it -> patch(it));
  }

  /**
   * Only ExternalLibrariesNode is replaced. The new node is rebuilt from the project and view
   * settings alone, and every other node is returned as is.
   */
  private static AbstractTreeNode<?> patch(AbstractTreeNode<?> node) {
    if (node instanceof ExternalLibrariesNode) {
      return new PatchedExternalLibrariesNode(node.getProject(), ((ExternalLibrariesNode)node).getSettings());
    }
    else {
      return node;
    }
  }

  @Nullable
  public static SyntheticLibraryElementNode getAsPhpLibraryNode(AbstractTreeNode<?> node) {
    // Recognised only by type and the exact name "PHP".
    if (node instanceof SyntheticLibraryElementNode && "PHP".equals(node.getName())) {
      return (SyntheticLibraryElementNode)node;
    }
    return null;
  }

  public static void openSettings(Project project) {
    PhpProjectConfigurable.createFix(project).run();
  }

  private static class PatchedExternalLibrariesNode extends ExternalLibrariesNode implements NavigatableWithText {
    PatchedExternalLibrariesNode(Project project, ViewSettings viewSettings) {
      super(project, viewSettings);
    }

    @Override
    public boolean canNavigate() {
      // Always navigable, so navigation opens the PHP settings instead of doing nothing.
      return true;
    }

    @Override
    public void navigate(boolean requestFocus) {
      openSettings(myProject);
    }

    @Override
    public String getNavigateActionText(boolean focusEditor) {
      return PhpBundle.message("configure.php.include.paths");
    }
  }

  /**
   * A library node that goes under the PHP libraries node: its roots, shown as directories under
   * the given name.
   */
  public static class NodeToIncludeIntoPhpLibrariesNode extends ProjectViewNode<Collection<VirtualFile>> {
    /**
     * Text shown for the node; the roots themselves are the node's value.
     */
    private final String myName;

    public NodeToIncludeIntoPhpLibrariesNode(Project project, @NotNull Collection<VirtualFile> roots, @NotNull String name,
                                             ViewSettings settings) {
      super(project, roots, settings);
      myName = name;
    }

    @Override
    public boolean contains(@NotNull VirtualFile file) {
      // True when the file is one of the roots or lies under one; strict false counts the root
      // itself.
      return ContainerUtil.exists(getValue(), root -> VfsUtilCore.isAncestor(root, file, false));
    }

    @Override
    public @NotNull Collection<? extends AbstractTreeNode> getChildren() {
      List<AbstractTreeNode> children = new ArrayList<>();
      for (VirtualFile root : getValue()) {
        // Roots for which no PsiDirectory is found are skipped, so the node can have fewer
        // children than roots.
        PsiDirectory directory = PsiManager.getInstance(myProject).findDirectory(root);
        if (directory != null) children.add(new PsiDirectoryNode(myProject, directory, getSettings()));
      }
      return children;
    }

    @Override
    protected void update(@NotNull PresentationData presentation) {
      presentation.setPresentableText(myName);
    }
  }
}
