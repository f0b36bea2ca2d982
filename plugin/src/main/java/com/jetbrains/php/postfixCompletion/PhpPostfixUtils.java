/*
 * Provides the PSI factory that PHP postfix templates use to wrap or negate an expression, plus
 * selectors that pick the expressions a template applies to. Both selectors walk up from the caret
 * element and keep the PHP expressions that end exactly where it ends, stopping at the enclosing
 * statement. One selector keeps only the outermost match; the other keeps every match.
 */
package com.jetbrains.php.postfixCompletion;

import com.intellij.codeInsight.template.postfix.templates.PostfixTemplateExpressionSelector;
import com.intellij.codeInsight.template.postfix.templates.PostfixTemplatePsiInfo;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.Statement;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What the PHP postfix templates share: how an expression is wrapped or negated, and which
 * expressions ending at the caret a template applies to.
 */
public final class PhpPostfixUtils {
  private PhpPostfixUtils() {
  }

  /** Expressions are built by parsing the new text as a PHP expression. */
  public static final PostfixTemplatePsiInfo PHP_PSI_INFO = new PostfixTemplatePsiInfo() {
    @Override
    public @NotNull PsiElement createExpression(@NotNull PsiElement context, @NotNull String prefix, @NotNull String suffix) {
      // The new text is parsed as a PHP expression; if that yields nothing, the original element
      // is returned unchanged.
      PhpExpression expression = PhpPsiElementFactory.createFromText(context.getProject(), PhpExpression.class, prefix + context.getText() + suffix);
      return expression != null ? expression : context;
    }

    @Override
    public @NotNull PsiElement getNegatedExpression(@NotNull PsiElement element) {
      // The parentheses keep the negation over the whole expression, so $a && $b becomes !($a &&
      // $b), not !$a && $b.
      return createExpression(element, "!(", ")");
    }
  };

  /** The outermost expression that ends at the caret and is still inside the caret's statement. */
  public static PostfixTemplateExpressionSelector selectorTopmost() {
    return selectorTopmost(Conditions.alwaysTrue());
  }

  public static PostfixTemplateExpressionSelector selectorTopmost(@NotNull Condition<? super PsiElement> condition) {
    return new Selector(condition, true);
  }

  /** Every expression that ends at the caret, innermost first. */
  public static PostfixTemplateExpressionSelector selectorAllExpressionsWithCurrentOffset() {
    return new Selector(Conditions.alwaysTrue(), false);
  }

  private static final class Selector implements PostfixTemplateExpressionSelector {
    private final Condition<? super PsiElement> myCondition;
    private final boolean myTopmostOnly;

    private Selector(Condition<? super PsiElement> condition, boolean topmostOnly) {
      myCondition = condition;
      myTopmostOnly = topmostOnly;
    }

    @Override
    public boolean hasExpression(@NotNull PsiElement context, @NotNull Document copyDocument, int newOffset) {
      return !getExpressions(context, copyDocument, newOffset).isEmpty();
    }

    @Override
    public @NotNull List<PsiElement> getExpressions(@NotNull PsiElement context, @NotNull Document document, int offset) {
      List<PsiElement> result = new ArrayList<>();
      // Walking up the parents collects matches innermost first. A Statement ends the walk and is
      // never collected, and the document and offset are not read.
      for (PsiElement e = context; e != null && !(e instanceof Statement); e = e.getParent()) {
        // In $x = foo($a + $b) with the caret after $b, both $b and $a + $b end at the caret, but
        // foo(...) ends one character later, so the walk stops before it.
        if (e.getTextRange().getEndOffset() != context.getTextRange().getEndOffset()) break;
        // An expression that fails the condition is skipped rather than ending the walk, so outer
        // expressions are still reached.
        if (e instanceof PhpExpression && myCondition.value(e)) result.add(e);
      }
      // The outermost match is the last one collected. With no match the empty list is returned,
      // so hasExpression gives false.
      if (myTopmostOnly && !result.isEmpty()) return Collections.singletonList(result.get(result.size() - 1));
      return result;
    }
  }
}
