/*
 * Postfix template that rewrites an expression as a throw statement. It is offered only for
 * topmost expressions whose type the PHP annotator judges could derive from Exception.
 */
package com.jetbrains.php.postfixCompletion;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.annotator.PhpAnnotatorVisitor;
import com.jetbrains.php.lang.psi.elements.PhpExpression;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpThrowPostfixTemplate extends PhpStringBasedPostfixTemplate {
  public PhpThrowPostfixTemplate() {
    super("throw", "throw expr", PhpPostfixUtils.selectorTopmost(IS_THROWABLE));
  }

  public static Condition<PsiElement> IS_THROWABLE = new Condition<PsiElement>() {
    @Override
    public boolean value(PsiElement element) {
      // Non-expression elements are rejected before the type check, which needs a PhpExpression.
      return element instanceof PhpExpression && PhpAnnotatorVisitor.isCouldBeDerivedFromException(element.getProject(), (PhpExpression) element);
    }
  };

  @Nullable
  @Override
  public String getTemplateString(@NotNull PsiElement element) {
    // $expr$ receives the selected expression and $END$ places the caret after the semicolon; the
    // same string is returned whatever the element.
    return "throw $expr$;$END$";
  }
}
