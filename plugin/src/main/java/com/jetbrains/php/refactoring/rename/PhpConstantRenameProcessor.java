/*
 * Handles renaming of PHP constants. Reference lookup is delegated to
 * PhpRenameSearchParameters.findReferences, and the text and comment search flags are kept on the
 * shared PhpRefactoringSettings singleton.
 */
package com.jetbrains.php.refactoring.rename;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.refactoring.rename.RenamePsiElementProcessor;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.refactoring.PhpRefactoringSettings;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class PhpConstantRenameProcessor extends RenamePsiElementProcessor {

  public boolean canProcessElement(@NotNull PsiElement element) {
    return element instanceof Constant;
  }

  @Override
  public Collection<PsiReference> findReferences(PsiElement element) {
    // The base class search is not called; the helper's result is the complete reference set.
    return PhpRenameSearchParameters.findReferences(element);
  }

  @Override
  public boolean isToSearchForTextOccurrences(PsiElement element) {
    // Getter and setter share one settings field, so the last choice persists.
    return PhpRefactoringSettings.getInstance().RENAME_SEARCH_NON_CODE_FOR_CONSTANT;
  }

  @Override
  public boolean isToSearchInComments(PsiElement element) {
    return PhpRefactoringSettings.getInstance().RENAME_SEARCH_IN_COMMENTS_FOR_CONSTANT;
  }

  @Override
  public void setToSearchForTextOccurrences(PsiElement element, boolean enabled) {
    PhpRefactoringSettings.getInstance().RENAME_SEARCH_NON_CODE_FOR_CONSTANT = enabled;
  }

  @Override
  public void setToSearchInComments(PsiElement element, boolean enabled) {
    PhpRefactoringSettings.getInstance().RENAME_SEARCH_IN_COMMENTS_FOR_CONSTANT = enabled;
  }
}
