/*
 * Gives the default arm of a match an empty condition list and a result taken from the same child
 * scan that PhpMatchArmImpl uses for ordinary arms.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.jetbrains.php.lang.psi.elements.PhpDefaultMatchArm;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpMatchArm;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * The default arm of a match (default => result): no conditions; it counts among all the arms.
 */
public class PhpDefaultMatchArmImpl extends PhpPsiElementImpl implements PhpDefaultMatchArm, PhpMatchArm {
  public PhpDefaultMatchArmImpl(ASTNode node) {
    super(node);
  }

  @Override
  public @NotNull List<PhpExpression> getConditions() {
    return List.of();
  }

  @Override
  public @Nullable PhpExpression getBodyExpression() {
    // Only expressions past the '=>' token are kept; the first is the result, and null is returned
    // when nothing follows the arrow.
    List<PhpExpression> body = PhpMatchArmImpl.getExpressions(this, false);
    return body.isEmpty() ? null : body.get(0);
  }
}
