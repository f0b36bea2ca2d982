/*
 * Handles renaming of PHP fields but not PhpDocProperty elements, and reports name clashes inside
 * the containing class. Constants are checked only against other constants, and non-constant
 * fields only against other non-constant fields, each kind with its own PhpLangUtil comparison.
 * Search flags live on the shared PhpRefactoringSettings singleton.
 */
package com.jetbrains.php.refactoring.rename;

import com.intellij.psi.PsiElement;
import com.intellij.refactoring.rename.RenamePsiElementProcessor;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.refactoring.PhpRefactoringSettings;

import org.jetbrains.annotations.NotNull;

public class PhpFieldRenameProcessor extends RenamePsiElementProcessor {

  public boolean canProcessElement(@NotNull PsiElement element) {
    return element instanceof Field && !(element instanceof PhpDocProperty);
  }

  @Override
  public void findExistingNameConflicts(final PsiElement element, final String newName, final MultiMap<PsiElement, String> conflicts) {
    // The cast depends on canProcessElement having accepted the element.
    final Field field = (Field)element;
    PhpClass phpClass = field.getContainingClass();
    // A field without a containing class gets no conflict check at all.
    if(phpClass == null) {
      return;
    }

    for(Field f : phpClass.getOwnFields()) {
      final String fieldName = f.getName();
      // Skipping the field itself means renaming it to its current name raises no conflict.
      if(f == field) continue;
      // Renaming a constant to the name of a non-constant field in the same class passes both
      // branches and reports nothing.
      if (field.isConstant() && f.isConstant() && PhpLangUtil.equalsConstantNames(newName, fieldName)) {
        conflicts.putValue(f, PhpBundle.message("conflict.constant.with.same.name.already.exists"));
        // The loop stops at the first clash, so at most one conflict is recorded per rename.
        break;
      } else if (!field.isConstant() && !f.isConstant() && PhpLangUtil.equalsFieldNames(newName, fieldName)) {
        conflicts.putValue(f, PhpBundle.message("conflict.field.with.same.name.already.exists"));
        break;
      }
    }
  }

  @Override
  public boolean isToSearchForTextOccurrences(PsiElement element) {
    // Getter and setter share one settings field, so the last choice is remembered.
    return PhpRefactoringSettings.getInstance().RENAME_SEARCH_NON_CODE_FOR_FIELD;
  }

  @Override
  public boolean isToSearchInComments(PsiElement element) {
    return PhpRefactoringSettings.getInstance().RENAME_SEARCH_IN_COMMENTS_FOR_FIELD;
  }

  @Override
  public void setToSearchForTextOccurrences(PsiElement element, boolean enabled) {
    PhpRefactoringSettings.getInstance().RENAME_SEARCH_NON_CODE_FOR_FIELD = enabled;
  }

  @Override
  public void setToSearchInComments(PsiElement element, boolean enabled) {
    PhpRefactoringSettings.getInstance().RENAME_SEARCH_IN_COMMENTS_FOR_FIELD = enabled;
  }
}
