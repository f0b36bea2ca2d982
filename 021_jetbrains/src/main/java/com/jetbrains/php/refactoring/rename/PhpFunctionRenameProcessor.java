/*
 * Handles renaming of standalone PHP functions and leaves methods to other processors. It only
 * supplies the text-occurrence and comment-search flags, stored on the shared
 * PhpRefactoringSettings singleton.
 */
package com.jetbrains.php.refactoring.rename;

import com.intellij.psi.PsiElement;
import com.intellij.refactoring.rename.RenamePsiElementProcessor;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.refactoring.PhpRefactoringSettings;

import org.jetbrains.annotations.NotNull;

public class PhpFunctionRenameProcessor extends RenamePsiElementProcessor {
  public PhpFunctionRenameProcessor() {
  }

  public boolean canProcessElement(@NotNull PsiElement element) {
    // Method is excluded, so class methods never reach this processor even though they are
    // Functions.
    return element instanceof Function && !(element instanceof Method);
  }

  @Override
  public boolean isToSearchForTextOccurrences(PsiElement element) {
    // Getter and setter use the same settings field.
    return PhpRefactoringSettings.getInstance().RENAME_SEARCH_NON_CODE_FOR_FUNCTION;
  }

  @Override
  public boolean isToSearchInComments(PsiElement element) {
    return PhpRefactoringSettings.getInstance().RENAME_SEARCH_IN_COMMENTS_FOR_FUNCTION;
  }

  @Override
  public void setToSearchForTextOccurrences(PsiElement element, boolean enabled) {
    PhpRefactoringSettings.getInstance().RENAME_SEARCH_NON_CODE_FOR_FUNCTION = enabled;
  }

  @Override
  public void setToSearchInComments(PsiElement element, boolean enabled) {
    PhpRefactoringSettings.getInstance().RENAME_SEARCH_IN_COMMENTS_FOR_FUNCTION = enabled;
  }
}
