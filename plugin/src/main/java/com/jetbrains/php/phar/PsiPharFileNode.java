/*
 * Project-view node for a phar archive file that can be expanded like a directory. Its children
 * come from the archive's root in PharFileSystem: when a PsiDirectory exists for that root, the
 * standard directory helper lists its contents, and otherwise a single warning leaf reports that
 * the archive failed to parse. When the archive root is a library root whose settings can be
 * opened, navigation opens the library settings instead of the file. The node also claims files
 * inside the archive through contains and canRepresent, and it layers an excluded icon over its
 * own when PharLibraryManager marks the root as excluded.
 */
package com.jetbrains.php.phar;

import com.intellij.ide.projectView.PresentationData;
import com.intellij.ide.projectView.ProjectViewNode;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.projectView.impl.ProjectRootsUtil;
import com.intellij.ide.projectView.impl.nodes.ProjectViewDirectoryHelper;
import com.intellij.ide.projectView.impl.nodes.PsiFileNode;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.editor.colors.CodeInsightColors;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.OrderEntry;
import com.intellij.openapi.roots.libraries.LibraryUtil;
import com.intellij.openapi.roots.ui.configuration.ProjectSettingsService;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.ui.LayeredIcon;
import com.intellij.util.PathUtil;
import com.intellij.util.PlatformIcons;
import com.jetbrains.php.PhpBundle;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PsiPharFileNode extends PsiFileNode {

  public PsiPharFileNode(Project project, PsiFile value, ViewSettings viewSettings) {
    super(project, value, viewSettings);
  }

  @Override
  public Collection<AbstractTreeNode> getChildrenImpl() {
    // A missing link anywhere in the chain from file to phar root to project to PsiDirectory falls
    // through to the warning leaf.
    VirtualFile root = getPharRoot();
    if (root != null) {
      Project project = getProject();
      if (project != null) {
        PsiDirectory directory = PsiManager.getInstance(project).findDirectory(root);
        if (directory != null) {
          ProjectViewDirectoryHelper helper = ProjectViewDirectoryHelper.getInstance(project);
          return helper.getDirectoryChildren(directory, getSettings(), true);
        }
      }
    }

    // Placeholder leaf wrapping a fresh Object: it has no children, contains no file, and renders
    // the localized parse-failure text with warning colors and a warning icon.
    return Arrays.asList(new ProjectViewNode(myProject, new Object(), getSettings()) {
      @Override
      public boolean contains(@NotNull VirtualFile file) {
        return false;
      }

      @NotNull
      @Override
      public Collection<? extends AbstractTreeNode> getChildren() {
        return Collections.emptyList();
      }

      @Override
      protected void update(PresentationData data) {
        data.setPresentableText(PhpBundle.message("phar.failed.to.parse"));
        data.setAttributesKey(CodeInsightColors.WARNINGS_ATTRIBUTES);
        data.setIcon(PlatformIcons.WARNING_INTRODUCTION_ICON);
      }
    });
  }

  /**
   * True only when the root is a library root, a library order entry is found, and the settings
   * service can open that entry; canNavigate and the action text both use it.
   */
  private boolean isNavigatableLibraryRoot() {
    VirtualFile root = getPharRoot();
    Project project = getProject();
    if (root != null && ProjectRootsUtil.isLibraryRoot(root, project)) {
      OrderEntry entry = LibraryUtil.findLibraryEntry(root, project);
      return entry != null && ProjectSettingsService.getInstance(project).canOpenLibraryOrSdkSettings(entry);
    }

    return false;
  }

  @Nullable
  private VirtualFile getPharRoot() {
    // Null unless the node's file is valid and of PharFileType; in that case it returns whatever
    // root the phar file system maps the local file to, which may itself be null.
    VirtualFile virtualFile = getVirtualFile();
    if (virtualFile != null && virtualFile.isValid() && virtualFile.getFileType() instanceof PharFileType) {
      return PharFileSystem.getInstance().getPharRootForLocalFile(virtualFile);
    }

    return null;
  }

  @Override
  public void navigate(boolean requestFocus) {
    VirtualFile root = getPharRoot();
    Project project = getProject();
    // Only a focus-requesting navigation on a library root that has an order entry opens library
    // settings; every other case falls back to normal file navigation.
    if (requestFocus && root != null && ProjectRootsUtil.isLibraryRoot(root, project)) {
      OrderEntry entry = LibraryUtil.findLibraryEntry(root, project);
      if (entry != null) {
        ProjectSettingsService.getInstance(project).openLibraryOrSdkSettings(entry);
        return;
      }
    }
    super.navigate(requestFocus);
  }

  @Override
  public boolean canNavigate() {
    return isNavigatableLibraryRoot() || super.canNavigate();
  }

  @Override
  public String getNavigateActionText(boolean focusEditor) {
    // Null when the node navigates as a plain file.
    return isNavigatableLibraryRoot() ? "Open Library Settings" : null;
  }

  @Override
  public boolean contains(@NotNull VirtualFile file) {
    // Also matches files inside the archive: PathUtil.getLocalFile maps such a file to the archive
    // on disk, which is then compared with this node's file.
    return super.contains(file) || (isArchive() && Comparing.equal(PathUtil.getLocalFile(file), getVirtualFile()));
  }

  @Override
  public boolean canRepresent(Object element) {
    if (super.canRepresent(element)) {
      return true;
    }
    if (element instanceof VirtualFile) {
      // Only parentless virtual files are mapped, so the archive's root can select this node while
      // deeper entries cannot.
      if (((VirtualFile)element).getParent() != null) {
        return false;
      }
      VirtualFile localFile = PathUtil.getLocalFile((VirtualFile)element);
      // The equals test rejects files that getLocalFile returns unchanged, since
      // super.canRepresent has already tried those.
      return !localFile.equals(element) && super.canRepresent(localFile);
    }

    return false;
  }

  /**
   * Applies the same file-type test as getPharRoot without resolving the root.
   */
  private boolean isArchive() {
    VirtualFile virtualFile = getVirtualFile();
    return virtualFile != null && virtualFile.isValid() && virtualFile.getFileType() instanceof PharFileType;
  }

  @Override
  protected void updateImpl(PresentationData data) {
    // The base presentation must run first, because the excluded marker is layered over whatever
    // icon the superclass set.
    super.updateImpl(data);

    final VirtualFile pharDirectoryFile = getPharRoot();
    boolean isExcluded = pharDirectoryFile != null && PharLibraryManager.getInstance(getProject()).isExcluded(pharDirectoryFile);
    if (isExcluded) {
      Icon icon = new LayeredIcon(data.getIcon(false), PlatformIcons.EXCLUDED_FROM_COMPILE_ICON);
      data.setIcon(icon);
    }
  }
}
