package com.jetbrains.php.lang.psi.elements.impl;

import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.psi.elements.PhpDefaultMatchArm;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpMatchArm;
import com.jetbrains.php.lang.psi.elements.PhpMatchExpression;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * match (subject) { arms }: the subject is the expression child, the arms follow it.
 */
public class PhpMatchExpressionImpl extends PhpExpressionImpl implements PhpMatchExpression {
  public PhpMatchExpressionImpl(ASTNode node) {
    super(node);
  }

  @Override
  public @Nullable PhpExpression getArgument() {
    return PsiTreeUtil.getChildOfType(this, PhpExpression.class);
  }

  /**
   * The arms with conditions; the default arm is not among them.
   */
  @Override
  public @NotNull List<PhpMatchArm> getMatchArms() {
    List<PhpMatchArm> arms = new ArrayList<>(getAllMatchArms());
    arms.removeIf(arm -> arm instanceof PhpDefaultMatchArm);
    return arms;
  }

  @Override
  public @Nullable PhpDefaultMatchArm getDefaultMatchArm() {
    return PsiTreeUtil.getChildOfType(this, PhpDefaultMatchArm.class);
  }

  /**
   * Every arm in the order written, the default arm included.
   */
  public @NotNull List<PhpMatchArm> getAllMatchArms() {
    return PsiTreeUtil.getChildrenOfTypeAsList(this, PhpMatchArm.class);
  }

  /**
   * The conditions of every arm of a match, in the order written.
   */
  public static @NotNull List<PhpExpression> getAllConditions(@NotNull PhpMatchExpression match) {
    List<PhpExpression> conditions = new ArrayList<>();
    for (PhpMatchArm arm : match.getMatchArms()) {
      conditions.addAll(arm.getConditions());
    }
    return conditions;
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof PhpElementVisitor) {
      ((PhpElementVisitor)visitor).visitPhpMatchExpression(this);
    }
    else {
      visitor.visitElement(this);
    }
  }
}
