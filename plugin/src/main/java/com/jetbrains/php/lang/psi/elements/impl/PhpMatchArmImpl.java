/*
 * Splits a match arm's children at the '=>' token: getConditions keeps the expressions before it
 * and getBodyExpression takes the first one after it. The static scan is package-visible so the
 * default arm can reuse it.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpMatchArm;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * One arm of a match (cond, cond => result): the conditions stand before '=>', the result after it.
 */
public class PhpMatchArmImpl extends PhpPsiElementImpl implements PhpMatchArm {
  public PhpMatchArmImpl(ASTNode node) {
    super(node);
  }

  @Override
  public @NotNull List<PhpExpression> getConditions() {
    return getExpressions(this, true);
  }

  @Override
  public @Nullable PhpExpression getBodyExpression() {
    List<PhpExpression> body = getExpressions(this, false);
    return body.isEmpty() ? null : body.get(0);
  }

  /**
   * The expression children before the arm's '=>' (or after it).
   */
  static @NotNull List<PhpExpression> getExpressions(@NotNull PsiElement arm, boolean beforeArrow) {
    List<PhpExpression> result = new ArrayList<>();
    // Set to true at the first '=>' and never reset, so a later '=>' token changes nothing.
    boolean afterArrow = false;
    for (PsiElement child = arm.getFirstChild(); child != null; child = child.getNextSibling()) {
      // For children 1, 2, =>, 'x': with beforeArrow true the test afterArrow != beforeArrow keeps
      // 1 and 2; with beforeArrow false it keeps only 'x'; the arrow token itself is never added.
      if (child.getNode().getElementType() == PhpTokenTypes.opHASH_ARRAY) afterArrow = true;
      else if (child instanceof PhpExpression && afterArrow != beforeArrow) result.add((PhpExpression)child);
    }
    return result;
  }
}
