/*
 * Rename support for PHP variables. It claims only Variable elements and reports a conflict when a
 * declaration found through VariableImpl.collectDeclarations already uses the new name. It keeps
 * its text-occurrence and comment-search choices in variable-specific PhpRefactoringSettings
 * fields, apart from the parameter ones.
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

  /**
   * Checks the declarations collected for the element and records a conflict only for the first
   * one whose name equals newName exactly (case-sensitive String.equals). It then stops, so at
   * most one conflict is reported even when several declarations match.
   */
  public void findExistingNameConflicts(final PsiElement element, final String newName, MultiMap<PsiElement, String> conflicts) {
    final Set<? extends PhpNamedElement> declarations = VariableImpl.collectDeclarations(element, true, null);
    for (PhpNamedElement declaration : declarations) {
      if (newName.equals(declaration.getName())) {
        conflicts.putValue(declaration, PhpBundle.message("conflict.variable.with.same.name.already.exists"));
        break;
      }
    }
  }

  /**
   * Like the setters below, this reads a field separate from the parameter processor's, so
   * toggling the option for a variable rename leaves parameter renames unchanged.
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
