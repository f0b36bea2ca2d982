// Stand-in for the IDE platform's RenamePsiElementProcessor: a language's hooks into the rename refactoring for some elements.
package com.intellij.refactoring.rename;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.refactoring.listeners.RefactoringElementListener;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.MultiMap;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class RenamePsiElementProcessor {
  /** The processor used when no language registers one: renames the element and its references. */
  public static final RenamePsiElementProcessor DEFAULT = new RenamePsiElementProcessor() {
    @Override
    public boolean canProcessElement(@NotNull PsiElement element) {
      return element instanceof PsiNamedElement;
    }
  };

  public abstract boolean canProcessElement(@NotNull PsiElement element);

  private static final com.intellij.openapi.extensions.ExtensionPointName<RenamePsiElementProcessor> EP_NAME =
    com.intellij.openapi.extensions.ExtensionPointName.create("com.intellij.renamePsiElementProcessor");

  /** The first registered processor (under renamePsiElementProcessor) that can process the element, else DEFAULT. */
  public static @NotNull RenamePsiElementProcessor forElement(@NotNull PsiElement element) {
    for (RenamePsiElementProcessor processor : EP_NAME.getExtensionList()) {
      if (processor.canProcessElement(element)) return processor;
    }
    return DEFAULT;
  }

  public Collection<PsiReference> findReferences(PsiElement element) {
    return ReferencesSearch.search(element).findAll();
  }

  /** Adds to result the usages that would clash with the new names; none by default. */
  public void findCollisions(PsiElement element, String newName, Map<? extends PsiElement, String> allRenames, List<UsageInfo> result) {
  }

  /** Points each usage's reference at the new name, renames the element, then tells the listener. */
  public void renameElement(@NotNull PsiElement element, @NotNull String newName, UsageInfo @NotNull [] usages,
                            @Nullable RefactoringElementListener listener) throws IncorrectOperationException {
    for (UsageInfo usage : usages) {
      PsiReference reference = usage.getReference();
      if (reference != null) reference.handleElementRename(newName);
    }
    PsiElement renamed = ((PsiNamedElement)element).setName(newName);
    if (listener != null) listener.elementRenamed(renamed == null ? element : renamed);
  }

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
