// Stand-in for the IDE platform's IdeView: the view (project tree) an action runs in, with its selected directories.
package com.intellij.ide;

import com.intellij.psi.PsiDirectory;
import org.jetbrains.annotations.Nullable;

public interface IdeView {
  PsiDirectory[] getDirectories();

  @Nullable PsiDirectory getOrChooseDirectory();

  /** Selects the element in the view; there is no view on screen here. */
  default void selectElement(com.intellij.psi.PsiElement element) {
  }
}
