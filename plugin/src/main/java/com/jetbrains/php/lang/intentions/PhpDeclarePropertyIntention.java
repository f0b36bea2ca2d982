/*
 * Declares a missing property for a field reference inside a constructor. It locates the enclosing
 * class and the field reference around the caret, then hands both to PhpAddPropertyQuickFix.doFix,
 * which does the declaration work.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.quickfix.PhpAddPropertyQuickFix;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import org.jetbrains.annotations.NotNull;

public class PhpDeclarePropertyIntention extends PhpUndefinedInConstructorIntentionBase {
  public static final String FAMILY_NAME = PhpBundle.message("intention.declare.missing.property");

  public void invoke(@NotNull final Project project, final Editor editor, @NotNull final PsiElement element) throws IncorrectOperationException {
    // Here the extra false flag goes to the class lookup, while the field reference is found with
    // the plain overload.
    final PhpClass phpClass = (PhpClass) PhpPsiUtil.getParentByCondition(element, false, PhpClass.INSTANCEOF);
    final FieldReference classFieldRef = (FieldReference) PhpPsiUtil.getParentByCondition(element, FieldReference.INSTANCEOF);
    // phpClass is not checked and may reach doFix as null; only a missing field reference stops
    // the action.
    if (classFieldRef != null) {
      PhpAddPropertyQuickFix.doFix(project, classFieldRef, phpClass);
    }
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return FAMILY_NAME;
  }

}
