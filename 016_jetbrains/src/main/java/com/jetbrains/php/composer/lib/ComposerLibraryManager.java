/*
 * A deprecated project service that holds the project only to look up the vendor directory. It
 * forwards that lookup to the ComposerLibraryService returned by the factory, and dispose does
 * nothing.
 */
package com.jetbrains.php.composer.lib;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Deprecated
public final class ComposerLibraryManager implements Disposable {

  @Deprecated
  public static ComposerLibraryManager getInstance(@NotNull Project project) {
    return project.getService(ComposerLibraryManager.class);
  }

  private final Project myProject;

  private ComposerLibraryManager(Project project) {
    myProject = project;
  }

  @Override
  public void dispose() {
  }

  /**
   * it is used by Upsource
   */
  @Nullable
  public VirtualFile findVendorDirForUpsource() {
    // The cast picks the factory overload that takes a PsiElement, passing no element as context.
    ComposerLibraryService libraryService = ComposerLibraryServiceFactory.getInstance(myProject, (PsiElement)null);
    return libraryService.findVendorDir();
  }
}
