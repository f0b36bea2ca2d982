/*
 * Shared base for intentions that generate accessor methods for a PHP class field. Subclasses
 * decide which accessors to build and which existing accessors stop the intention from being
 * offered. isAvailable requires the caret element's parent to be a non-constant Field, and invoke
 * passes that same parent to createAccessors.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.codeInsight.intention.PsiElementBaseIntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.elements.Field;

import org.jetbrains.annotations.NotNull;

public abstract class PhpAddFieldAccessorBase extends PsiElementBaseIntentionAction {

  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    if (!PhpWorkaroundUtil.isIntentionAvailable(element)) return false;

    PsiElement parent = element.getParent();
    if (parent == null) return false;
    if (parent instanceof Field) {
      Field field = (Field)parent;
      // Offered only while the subclass reports no existing accessors. For example, the getter
      // intention disappears once a getter exists.
      return !field.isConstant() && !hasAccessors(field);
    }
    return false;
  }

  public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    if (element.getParent() == null) {
      return;
    }
    PsiElement parent = element.getParent();
    // Each non-null accessor is inserted into its target class together with its doc comment. The
    // caret moves after every successful insert, so it ends on the last accessor added.
    for (PhpCodeUtil.AccessorMethodData accessor : createAccessors(parent)) {
      if (accessor != null) {
        PsiElement addedAccessor =
          PhpCodeEditUtil.insertClassMemberWithPhpDoc(accessor.getTargetClass(), accessor.getMethod(), accessor.getDocComment());
        if (addedAccessor != null) {
          editor.getCaretModel().moveToOffset(addedAccessor.getTextOffset());
        }
      }
    }
  }

  protected abstract PhpCodeUtil.AccessorMethodData[] createAccessors(PsiElement parent);

  protected abstract boolean hasAccessors(Field field);
}
