// Stand-in for the IDE platform's IdeView: the project view an action was invoked in (its selected directories).
package com.intellij.ide;

import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;

public interface IdeView {
  PsiDirectory[] getDirectories();

  PsiDirectory getOrChooseDirectory();

  default void selectElement(PsiElement element) {
  }
}
