/*
 * Declares a field that is referenced but missing, in the class around the caret. invoke finds the
 * enclosing class and field reference, then reads the access level from
 * PhpAddFieldDeclarationQuickFix settings. It adds the declaration and opens a template on it.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.quickfix.PhpAddFieldDeclarationQuickFix;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpModifier;

import org.jetbrains.annotations.NotNull;

public class PhpDeclareFieldIntention extends PhpUndefinedInConstructorIntentionBase {
  public static final String FAMILY_NAME = PhpBundle.message("intention.declare.missing.field");

  public void invoke(@NotNull final Project project, final Editor editor, @NotNull final PsiElement element) throws IncorrectOperationException {
    // Nearest enclosing PhpClass; the field reference lookup below uses the overload with an extra
    // false flag.
    final PhpClass phpClass = (PhpClass) PhpPsiUtil.getParentByCondition(element, PhpClass.INSTANCEOF);
    final FieldReference classFieldRef = (FieldReference)PhpPsiUtil.getParentByCondition(element, false, FieldReference.INSTANCEOF);
    if (classFieldRef != null) {
      // The new field is static exactly when the reference is, so Foo::$x yields a static field
      // and $this->x an instance one.
      boolean isStatic =  classFieldRef.getReferenceType().isStatic();
      PhpModifier.Access access = PhpAddFieldDeclarationQuickFix.getSettings();
      String fieldName = classFieldRef.getName();
      // If the class, the access setting or the reference name is missing, invoke returns without
      // changing anything.
      if (phpClass != null && access != null && fieldName != null) {
        final PsiElement field = PhpAddFieldDeclarationQuickFix.addFieldToClass(project, phpClass, fieldName, access, isStatic);
        // The template needs the element that addFieldToClass returned, so it must come after the
        // insertion.
        PhpAddFieldDeclarationQuickFix.createTemplate(project, field);
      }
    }
  }

  /**
   * The platform starts no write action before invoke, so the quick fix helpers it calls run
   * outside one.
   */
  @Override
  public boolean startInWriteAction() {
    return false;
  }

  @Override
  @NotNull
  public String getFamilyName() {
    return FAMILY_NAME;
  }
}
