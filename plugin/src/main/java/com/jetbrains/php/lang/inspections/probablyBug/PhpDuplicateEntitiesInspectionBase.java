package com.jetbrains.php.lang.inspections.probablyBug;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.PhpPsiUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Reports entries of a parent (catch clauses of a try, ...) whose checked part is equivalent to
 * that of an earlier entry; each duplicate is reported once, against the first entry it repeats.
 */
public abstract class PhpDuplicateEntitiesInspectionBase<P extends PsiElement, E extends PsiElement> extends PhpInspection {

  protected abstract List<E> getElements(@NotNull P parent);

  protected abstract PsiElement getElementToCheckDuplication(@NotNull E element);

  protected abstract void registerDuplicatedEntry(@NotNull ProblemsHolder holder, E duplicatedEntry, E originalEntry);

  protected void processDuplicateEntries(@NotNull P parent, @NotNull ProblemsHolder holder) {
    List<E> elements = getElements(parent);
    for (int i = 1; i < elements.size(); i++) {
      PsiElement checked = getElementToCheckDuplication(elements.get(i));
      if (checked == null) continue;
      for (int j = 0; j < i; j++) {
        PsiElement original = getElementToCheckDuplication(elements.get(j));
        if (original != null && PhpPsiUtil.areElementsEquivalent(original, checked)) {
          registerDuplicatedEntry(holder, elements.get(i), elements.get(j));
          break;
        }
      }
    }
  }
}
