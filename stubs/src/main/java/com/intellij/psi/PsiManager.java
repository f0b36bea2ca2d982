// Stand-in for the IDE platform's PsiManager: the project's entry to PSI trees of its files.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public abstract class PsiManager {
  public static PsiManager getInstance(Project project) {
    return project.getService(PsiManager.class);
  }

  public abstract Project getProject();

  /** The stand-in changes no PSI behind the callers' backs, so listeners are not kept. */
  public void addPsiTreeChangeListener(PsiTreeChangeListener listener, com.intellij.openapi.Disposable parentDisposable) {
  }

  public void removePsiTreeChangeListener(PsiTreeChangeListener listener) {
  }

  /** The counter of the project's PSI changes. */
  public com.intellij.psi.util.PsiModificationTracker getModificationTracker() {
    return com.intellij.psi.util.PsiModificationTracker.getInstance(getProject());
  }

  public abstract PsiFile findFile(VirtualFile file);

  public abstract PsiDirectory findDirectory(VirtualFile file);

  public boolean areElementsEquivalent(PsiElement element1, PsiElement element2) {
    return element1 == element2 || element1 != null && element2 != null && element1.isEquivalentTo(element2);
  }

  /** Whether the element is the project's: not of a file on disk outside its content roots, such as a library (e.g. the bundled
   * declarations of PHP); a file in memory is the project's own. */
  public boolean isInProject(PsiElement element) {
    PsiFile file = element.getContainingFile();
    VirtualFile virtualFile = element instanceof PsiFileSystemItem item ? item.getVirtualFile() : file == null ? null : file.getVirtualFile();
    return virtualFile == null || !virtualFile.isInLocalFileSystem() ||
           com.intellij.openapi.roots.ProjectFileIndex.getInstance(getProject()).isInContent(virtualFile);
  }
}
