package com.jetbrains.php.lang.intentions;

import com.intellij.codeInsight.intention.PsiElementBaseIntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import org.jetbrains.annotations.NotNull;

/**
 * Base of the intentions that declare a field used in a constructor but not declared: offered on
 * the name of such a field reference inside the constructor of a class.
 */
public abstract class PhpUndefinedInConstructorIntentionBase extends PsiElementBaseIntentionAction {

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    FieldReference field = PhpPsiUtil.getParentOfClass(element, false, FieldReference.class);
    if (field == null || field.getName() == null || field.resolve() != null) return false;
    Method method = PhpPsiUtil.getParentOfClass(field, Method.class);
    return method != null && method.getMethodType(false) == Method.MethodType.CONSTRUCTOR &&
           PhpPsiUtil.getParentOfClass(method, PhpClass.class) != null;
  }

  @Override
  public @NotNull String getText() {
    return getFamilyName();
  }
}
