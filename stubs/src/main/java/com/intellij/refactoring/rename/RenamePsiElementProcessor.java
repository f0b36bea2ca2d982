// Stand-in for the IDE platform's RenamePsiElementProcessor: a language's hooks into the rename refactoring for some elements.
package com.intellij.refactoring.rename;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.MultiMap;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public abstract class RenamePsiElementProcessor {
  public abstract boolean canProcessElement(@NotNull PsiElement element);

  /** The element to rename in place of the one the user picked; the same one by default. */
  public PsiElement substituteElementToRename(PsiElement element, Editor editor) {
    return element;
  }

  /** Adds to allRenames the other elements that take the new name along with this one. */
  public void prepareRenaming(PsiElement element, String newName, Map<PsiElement, String> allRenames) {
  }

  public void findExistingNameConflicts(PsiElement element, String newName, MultiMap<PsiElement, String> conflicts) {
  }

  public boolean isToSearchInComments(PsiElement element) {
    return false;
  }

  public void setToSearchInComments(PsiElement element, boolean enabled) {
  }

  public boolean isToSearchForTextOccurrences(PsiElement element) {
    return false;
  }

  public void setToSearchForTextOccurrences(PsiElement element, boolean enabled) {
  }

  public boolean forcesShowPreview() {
    return false;
  }
}
