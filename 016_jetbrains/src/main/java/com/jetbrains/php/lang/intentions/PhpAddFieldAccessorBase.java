/*
 * Offers an action that adds accessor methods for a PHP field at the caret. The action is
 * available only when the caret element's direct parent is a non-constant Field in a class that is
 * not an interface, and the subclass's isAvailable(Field) also accepts it. When invoked, it asks
 * the subclass for accessor data, inserts each method with its doc comment into its target class,
 * and navigates to the first one.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.codeInsight.intention.PsiElementBaseIntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.intentions.generators.PhpAccessorMethodData;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import org.jetbrains.annotations.NotNull;

public abstract class PhpAddFieldAccessorBase extends PsiElementBaseIntentionAction {

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    if (!PhpWorkaroundUtil.isIntentionAvailable(element)) return false;

    PsiElement parent = element.getParent();
    if (parent == null) return false;

    // Only the direct parent is tested, so the caret element must sit immediately inside the Field
    // node.
    if (parent instanceof Field) {
      Field field = (Field)parent;
      if (isApplicableToContainingClass(field)
          && !field.isConstant()) {
        return isAvailable(field);
      }
    }

    return false;
  }

  private static boolean isApplicableToContainingClass(@NotNull Field field) {
    PhpClass phpClass = field.getContainingClass();
    // A field with no containing class, or one declared in an interface, makes the action
    // unavailable.
    return phpClass != null && !phpClass.isInterface();
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    if (element.getParent() == null) return;

    PsiElement field = element.getParent();

    PhpAccessorMethodData[] accessors = createAccessors(field);

    for (int i = 0; i < accessors.length; i++) {
      PhpAccessorMethodData accessor = accessors[i];

      // Null slots in the array are skipped, so a subclass may leave positions empty when it
      // produces no accessor for them.
      if (accessor != null) {
        PsiElement insertedAccessor = PhpCodeEditUtil.insertClassMemberWithPhpDoc(accessor.getTargetClass(), accessor.getMethod(), accessor.getDocComment());

        // Only the accessor at index 0 is opened in the editor. If that slot is null or its
        // insertion returns null, nothing is opened, even when later accessors were inserted.
        if (i == 0) {
          if (insertedAccessor != null) {
            PhpCodeUtil.openRelatedFile(project, insertedAccessor);
          }
        }
      }
    }
  }

  protected abstract PhpAccessorMethodData[] createAccessors(PsiElement field);

  protected abstract boolean isAvailable(Field field);

}
