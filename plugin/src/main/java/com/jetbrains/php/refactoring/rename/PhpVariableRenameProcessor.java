/*
 * Handles renames of PHP variables: it reports a clash when a declaration collected for the
 * variable already has the new name, and keeps its search options in the variable-specific flags
 * of the shared PhpRefactoringSettings. Unlike the parameter processor, no declaration type is
 * left out of the check.
 */
package com.jetbrains.php.refactoring.rename;

import com.intellij.psi.PsiElement;
import com.intellij.refactoring.rename.RenamePsiElementProcessor;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.refactoring.PhpRefactoringSettings;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PhpVariableRenameProcessor extends RenamePsiElementProcessor {
  public boolean canProcessElement(@NotNull final PsiElement element) {
    return element instanceof Variable;
  }

  @Override
  public void findExistingNameConflicts(PsiElement element, String newName, MultiMap<PsiElement, String> conflicts) {
    Set<? extends PhpNamedElement> declarations = VariableImpl.collectDeclarations(element, true, null);
    for (PhpNamedElement declaration : declarations) {
      // Exact, case-sensitive match; the loop stops at the first hit, so at most one conflict is
      // recorded.
      if (newName.equals(declaration.getName())) {
        conflicts.putValue(declaration, PhpBundle.message("conflict.variable.with.same.name.already.exists"));
        break;
      }
    }
  }

  /**
   * Each getter and setter pair reads and writes the same flag, so the last choice is what the
   * next variable rename starts with.
   */
  public boolean isToSearchForTextOccurrences(PsiElement element) {
    return PhpRefactoringSettings.getInstance().RENAME_SEARCH_NON_CODE_FOR_VARIABLE;
  }

  public boolean isToSearchInComments(PsiElement element) {
    return PhpRefactoringSettings.getInstance().RENAME_SEARCH_IN_COMMENTS_FOR_VARIABLE;
  }

  public void setToSearchForTextOccurrences(PsiElement element, boolean enabled) {
    PhpRefactoringSettings.getInstance().RENAME_SEARCH_NON_CODE_FOR_VARIABLE = enabled;
  }

  public void setToSearchInComments(PsiElement element, boolean enabled) {
    PhpRefactoringSettings.getInstance().RENAME_SEARCH_IN_COMMENTS_FOR_VARIABLE = enabled;
  }
}
