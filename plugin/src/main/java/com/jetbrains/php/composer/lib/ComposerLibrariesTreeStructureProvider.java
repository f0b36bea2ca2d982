/*
 * Rewrites the project view children of the Composer vendors library node so that each package
 * directory shows as a single entry named "vendor/package" instead of nested folders. The
 * "composer" folder is kept as it is, and children that are not directory nodes are dropped.
 * Package nodes navigate normally when the base node can; otherwise they open the "Directories"
 * settings page. That fallback is always reachable in PhpStorm and WebStorm.
 */
package com.jetbrains.php.composer.lib;

import com.intellij.ide.projectView.PresentationData;
import com.intellij.ide.projectView.TreeStructureProvider;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.projectView.impl.ProjectRootsUtil;
import com.intellij.ide.projectView.impl.nodes.NamedLibraryElementNode;
import com.intellij.ide.projectView.impl.nodes.PsiDirectoryNode;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.LibraryOrderEntry;
import com.intellij.openapi.roots.OrderEntry;
import com.intellij.openapi.roots.libraries.LibraryUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.util.PlatformUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ComposerLibrariesTreeStructureProvider implements TreeStructureProvider {
  /**
   * Only children of a named library node whose name matches the Composer library name are
   * changed; every other node, or a parent without a project, passes through unchanged.
   */
  @Override
  public Collection<AbstractTreeNode> modify(AbstractTreeNode parent,
                                             Collection<AbstractTreeNode> children,
                                             ViewSettings settings) {
    Project project = parent.getProject();
    if (project == null) return children;

    if (parent instanceof NamedLibraryElementNode &&
        ComposerLibraryManager.COMPOSER_VENDORS_LIBRARY_NAME.equals(parent.getName())) {
      return filterLibraryNodes(children, project);
    }

    return children;
  }

  /**
   * Children that are not directory nodes are not copied, so they disappear from the library node.
   */
  private static Collection<AbstractTreeNode> filterLibraryNodes(Collection<AbstractTreeNode> children, Project project) {
    List<AbstractTreeNode> result = new ArrayList<>(children.size());

    for (AbstractTreeNode child : children) {
      if (child instanceof PsiDirectoryNode) {
        PsiDirectory dir = ((PsiDirectoryNode)child).getValue();
        if (ComposerLibraryManager.COMPOSER_VENDORS_SUBDIRECTORY_NAME.equals(dir.getName())) {
          // leave "composer" folder
          result.add(child);
        }
        else {
          // each package (subfolder) in vendor directory should be presented as single list item
          // not as many items as vendor subfolders
          PsiDirectoryNode lib = new ComposerPackageNode(project, dir, child);
          result.add(lib);
        }
      }
    }

    return result;
  }

  /**
   * Contributes no data for the selected nodes.
   */
  @Override
  public Object getData(Collection<AbstractTreeNode> selected, String dataName) {
    return null;
  }

  private static class ComposerPackageNode extends PsiDirectoryNode {
    /**
     * Reuses the replaced node's view settings so display options stay the same.
     */
    public ComposerPackageNode(Project project, PsiDirectory dir, AbstractTreeNode child) {
      super(project, dir, ((PsiDirectoryNode)child).getSettings());
    }

    /**
     * Prefixes the parent folder's name, so vendor/acme/pkg is shown as "acme/pkg"; a directory
     * with no parent shows its own name only.
     */
    @Override
    protected void updateImpl(PresentationData data) {
      super.updateImpl(data);

      PsiDirectory dir = getValue();
      String dirName = dir.getName();
      PsiDirectory parent = dir.getParent();
      if (parent == null) {
        data.setPresentableText(dirName);
      }
      else {
        data.setPresentableText(parent.getName() + "/" + dirName);
      }
    }

    @Override
    public boolean canNavigate() {
      // Returning true in PhpStorm and WebStorm lets navigate reach its settings fallback even
      // when the base node cannot navigate.
      return super.canNavigate() || PlatformUtils.isPhpStorm() || PlatformUtils.isWebStorm();
    }

    @Override
    public void navigate(boolean requestFocus) {
      // The settings page opens only when the directory has a module, is a library root and maps
      // to a library order entry; otherwise nothing happens.
      if (super.canNavigate()) {
        super.navigate(requestFocus);
      }
      else {
        // open the "Directories" settings for library roots
        Module module = ModuleUtilCore.findModuleForPsiElement((PsiElement)getValue());
        if (module == null) return;

        VirtualFile file = getVirtualFile();
        Project project = getProject();
        if (!ProjectRootsUtil.isLibraryRoot(file, project)) return;

        final OrderEntry orderEntry = LibraryUtil.findLibraryEntry(file, module.getProject());
        if (orderEntry instanceof LibraryOrderEntry) {
          ShowSettingsUtil.getInstance().showSettingsDialog(myProject, "Directories");
        }
      }
    }
  }
}
