/*
 * Rename support for PHP parameters. It claims only Parameter elements and keeps the "search text
 * occurrences" and "search in comments" choices in two PhpRefactoringSettings fields; the getters
 * and setters read and write the same field for every parameter and ignore the element argument.
 * It also reports a conflict when another parameter in the same list already has the new name.
 */
package com.jetbrains.php.refactoring.rename;

import com.intellij.psi.PsiElement;
import com.intellij.refactoring.rename.RenamePsiElementProcessor;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.refactoring.PhpRefactoringSettings;

import org.jetbrains.annotations.NotNull;

public class PhpParameterRenameProcessor extends RenamePsiElementProcessor {
  public boolean canProcessElement(@NotNull final PsiElement element) {
    return element instanceof Parameter;
  }

  public boolean isToSearchForTextOccurrences(PsiElement element) {
    return PhpRefactoringSettings.getInstance().RENAME_SEARCH_NON_CODE_FOR_PARAMETER;
  }

  public boolean isToSearchInComments(PsiElement element) {
    return PhpRefactoringSettings.getInstance().RENAME_SEARCH_IN_COMMENTS_FOR_PARAMETER;
  }

  public void setToSearchForTextOccurrences(PsiElement element, boolean enabled) {
    PhpRefactoringSettings.getInstance().RENAME_SEARCH_NON_CODE_FOR_PARAMETER = enabled;
  }

  public void setToSearchInComments(PsiElement element, boolean enabled) {
    PhpRefactoringSettings.getInstance().RENAME_SEARCH_IN_COMMENTS_FOR_PARAMETER = enabled;
  }

  /**
   * Expects the element's parent to be a ParameterList; the assertions only fire when Java
   * assertions are enabled, and otherwise a different parent fails at the cast. The renamed
   * parameter is skipped by identity, so keeping its own name is no conflict. Every other
   * parameter whose name matches under PhpLangUtil.equalsParameterNames gets its own entry; for
   * example, renaming $a to $b in f($a, $b) flags $b.
   */
  public void findExistingNameConflicts(PsiElement element, final String newName, MultiMap<PsiElement, String> conflicts) {
    final PsiElement parameterListElement = element.getParent();
    assert parameterListElement instanceof ParameterList;
    for (PsiElement parameterElement : ((ParameterList)parameterListElement).getParameters()) {
      assert parameterElement instanceof Parameter;
      if (parameterElement != element && PhpLangUtil.equalsParameterNames(newName, ((Parameter)parameterElement).getName())) {
        conflicts.putValue(parameterElement, PhpBundle.message("conflict.parameter.with.same.name.already.exists"));
      }
    }
  }
}
