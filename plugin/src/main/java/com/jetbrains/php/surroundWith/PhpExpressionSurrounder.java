/*
 * Limits a surrounder to a selection that is exactly one PHP expression, then hands that
 * expression to the subclass hooks.
 */
package com.jetbrains.php.surroundWith;

import com.intellij.lang.surroundWith.Surrounder;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.PhpExpression;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A surrounder that wraps one selected PHP expression.
 */
public abstract class PhpExpressionSurrounder implements Surrounder {

  /**
   * Asked only after the count and type checks have passed.
   */
  protected abstract boolean isApplicable(@NotNull PhpExpression expression);

  @Nullable
  protected abstract TextRange surroundExpression(@NotNull Project project, @NotNull Editor editor, @NotNull PhpExpression expression);

  @Override
  public boolean isApplicable(PsiElement @NotNull [] elements) {
    // The short-circuit keeps the cast from running when the selection has several elements or a
    // non-expression.
    return elements.length == 1 && elements[0] instanceof PhpExpression && isApplicable((PhpExpression)elements[0]);
  }

  @Override
  @Nullable
  public TextRange surroundElements(@NotNull Project project, @NotNull Editor editor, PsiElement @NotNull [] elements) {
    // Relies on isApplicable having approved this array, so the first element is the expression.
    return surroundExpression(project, editor, (PhpExpression)elements[0]);
  }
}
