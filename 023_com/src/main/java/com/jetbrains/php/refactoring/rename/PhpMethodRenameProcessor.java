/*
 * Rename processor for PHP Method elements other than PhpDocMethod. Renaming a class's own
 * constructor is redirected to its class. A conflict is reported when the containing class already
 * declares a different method with the new name. The options for searching text occurrences and
 * comments are read from and written to shared PhpRefactoringSettings fields, and a preview is
 * always forced.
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
  public PsiElement substituteElementToRename(@NotNull final PsiElement element, final Editor editor) {
    final Method method = (Method)element;
    final PhpClass phpClass = method.getContainingClass();
    if (null != phpClass) {
      // Only a constructor declared in this very class counts, compared by identity, so an
      // inherited constructor is renamed as a method.
      final Method construct = phpClass.getOwnConstructor();
      if (null != construct && construct == method) { // renaming the own constructor renames its class
        return phpClass;
      }
    }
    return element;
  }

  @Override
  public void findExistingNameConflicts(@NotNull PsiElement element,
                                        @NotNull String newName,
                                        @NotNull MultiMap<PsiElement, String> conflicts) {
    final Method method = (Method)element;
    final PhpClass phpClass = method.getContainingClass();
    // A method without a containing class gets no name-conflict check.
    if (phpClass == null) {
      return;
    }

    final Method method2 = phpClass.findOwnMethodByName(newName);

    // The method being renamed is excluded, so a lookup that finds the element itself adds no
    // conflict.
    if (method2 != null && method2 != element) {
      conflicts.putValue(method2, PhpBundle.message("conflict.method.with.same.name.already.exists"));
    }
  }

  @Override
  public boolean isToSearchForTextOccurrences(@NotNull PsiElement element) {
    // These flags are application-wide settings shared by every method rename, not stored per
    // element. The setters below write the same fields.
    return PhpRefactoringSettings.getInstance().RENAME_SEARCH_NON_CODE_FOR_METHOD;
  }

  @Override
  public boolean isToSearchInComments(@NotNull PsiElement element) {
    return PhpRefactoringSettings.getInstance().RENAME_SEARCH_IN_COMMENTS_FOR_METHOD;
  }

  @Override
  public void setToSearchForTextOccurrences(@NotNull PsiElement element, boolean enabled) {
    PhpRefactoringSettings.getInstance().RENAME_SEARCH_NON_CODE_FOR_METHOD = enabled;
  }

  @Override
  public void setToSearchInComments(@NotNull PsiElement element, boolean enabled) {
    PhpRefactoringSettings.getInstance().RENAME_SEARCH_IN_COMMENTS_FOR_METHOD = enabled;
  }

  @Override
  public boolean forcesShowPreview() {
    return true;
  }
}
