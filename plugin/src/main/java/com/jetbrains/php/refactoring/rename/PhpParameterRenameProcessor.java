/*
 * Handles renames of PHP parameters. The four search-option accessors read and write the
 * parameter-specific flags of the shared PhpRefactoringSettings instance, so the choice made in
 * one rename is what the next parameter rename starts with. findExistingNameConflicts reports two
 * kinds of clash: another parameter in the same list whose name matches under
 * PhpLangUtil.equalsParameterNames, and a declaration that is not a parameter and has exactly the
 * new name.
 */
package com.jetbrains.php.refactoring.rename;

import com.intellij.psi.PsiElement;
import com.intellij.refactoring.rename.RenamePsiElementProcessor;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.refactoring.PhpRefactoringSettings;

import java.util.Set;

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

  @Override
  public void findExistingNameConflicts(PsiElement element, String newName, MultiMap<PsiElement, String> conflicts) {
    // Assumes a parameter's parent is its ParameterList and every child there is a Parameter; the
    // asserts state that shape.
    PsiElement parent = element.getParent();
    assert parent instanceof ParameterList;
    PsiElement[] parameters = ((ParameterList)parent).getParameters();
    for (PsiElement parameter : parameters) {
      assert parameter instanceof Parameter;
      // Skips the parameter being renamed so it is not compared with itself.
      if (parameter == element) continue;
      String name = ((Parameter)parameter).getName();
      if (PhpLangUtil.equalsParameterNames(newName, name)) {
        // Every matching sibling is reported, not only the first.
        conflicts.putValue(parameter, PhpBundle.message("conflict.parameter.with.same.name.already.exists"));
      }
    }

    // Only the first declaration with the new name is reported, since one is enough to flag the
    // clash.
    Set<? extends PhpNamedElement> declarations = VariableImpl.collectDeclarations(element, true, null);
    for (PhpNamedElement declaration : declarations) {
      // Parameters are left out here because siblings were already checked above with the
      // parameter-name comparison; this check uses plain equals.
      if (newName.equals(declaration.getName()) && !(declaration instanceof Parameter)) {
        conflicts.putValue(declaration, PhpBundle.message("conflict.variable.with.same.name.already.exists"));
        break;
      }
    }
  }
}
