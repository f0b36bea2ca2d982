/*
 * Handles renaming of PHP methods other than PHPDoc method tags. When the method being renamed is
 * its class's own constructor, the class is substituted as the rename target. Otherwise a conflict
 * is recorded when the class already has a different method with the new name. The text-occurrence
 * and comment search flags are read from and stored in the PhpRefactoringSettings instance, and
 * the preview is always forced.
 */
package com.jetbrains.php.refactoring.rename;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.refactoring.PhpRefactoringSettings;

import org.jetbrains.annotations.NotNull;

public class PhpMethodRenameProcessor extends PhpClassMemberRenameProcessor {
  @Override
  public boolean canProcessElement(@NotNull PsiElement element) {
    return element instanceof Method && !(element instanceof PhpDocMethod);
  }

  @Override
  public PsiElement substituteElementToRename(PsiElement element, Editor editor) {
    final Method method = (Method)element;
    PhpClass clazz = method.getContainingClass();
    if (clazz != null) {
      Method constructor = clazz.getOwnConstructor();
      // Identity comparison: only the exact constructor element redirects the rename to the class.
      if (constructor != null && constructor == method) {
        return clazz;
      }
    }
    return element;
  }

  @Override
  public void findExistingNameConflicts(final PsiElement element, final String newName, final MultiMap<PsiElement, String> conflicts) {
    Method method = (Method)element;
    PhpClass clazz = method.getContainingClass();
    // A method with no containing class gets no conflict check.
    if (clazz == null) {
      return;
    }
    Method conflictedMethod = clazz.findOwnMethodByName(newName);
    // The method being renamed is excluded, so renaming it to its own name is not reported as a
    // conflict.
    if (conflictedMethod != null && conflictedMethod != element) {
      conflicts.putValue(conflictedMethod, PhpBundle.message("conflict.method.with.same.name.already.exists"));
    }
  }

  @Override
  public boolean isToSearchForTextOccurrences(PsiElement element) {
    return PhpRefactoringSettings.getInstance().RENAME_SEARCH_NON_CODE_FOR_METHOD;
  }

  @Override
  public boolean isToSearchInComments(PsiElement element) {
    return PhpRefactoringSettings.getInstance().RENAME_SEARCH_IN_COMMENTS_FOR_METHOD;
  }

  @Override
  public void setToSearchForTextOccurrences(PsiElement element, boolean enabled) {
    PhpRefactoringSettings.getInstance().RENAME_SEARCH_NON_CODE_FOR_METHOD = enabled;
  }

  @Override
  public void setToSearchInComments(PsiElement element, boolean enabled) {
    PhpRefactoringSettings.getInstance().RENAME_SEARCH_IN_COMMENTS_FOR_METHOD = enabled;
  }

  @Override
  public boolean forcesShowPreview() {
    return true;
  }
}
