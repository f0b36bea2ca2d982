/*
 * Variant started from the inner if: the if around the caret is merged into its nearest enclosing
 * if, but only when that enclosing if's body consists solely of the current if. Availability and
 * the rewrite itself come unchanged from the parent intention.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.If;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpMergeWithOuterConditionIntention extends PhpMergeNestedConditionIntention {
  @Override
  @NotNull
  protected Pair<If, If> getOuterAndInnerConditionsToMerge(@NotNull PsiElement position) {
    If currentIf = ObjectUtils.tryCast(position.getParent(), If.class);
    if (currentIf == null) return NULL_PAIR;

    // The search excludes currentIf itself and stops at a scope holder, so an if outside the
    // enclosing function or closure is never chosen.
    If parentIf = PhpPsiUtil.getParentByCondition(currentIf, true, If.INSTANCEOF, PhpScopeHolder.INSTANCE_OF);

    // The identity check rejects an if nested deeper, for example inside a foreach within the
    // parent if's body.
    return parentIf != null && getInnerOnlyIf(parentIf.getStatement()) == currentIf ? Pair.create(parentIf, currentIf) : NULL_PAIR;
  }

  @Nls(capitalization = Nls.Capitalization.Sentence)
  @NotNull
  @Override
  public String getFamilyName() {
    // Uses its own bundle key, so the label differs from the parent's NAME.
    return getNameText();
  }

  @Nls
  public static String getNameText() {
    return PhpBundle.message("intention.merge.condition.with.outer");
  }
}
