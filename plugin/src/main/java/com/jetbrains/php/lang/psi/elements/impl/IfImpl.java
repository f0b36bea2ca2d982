/*
 * Exposes the parts of a PHP if statement. The body comes from the inherited
 * statement-after-condition lookup, the elseif branches are gathered from the direct children, and
 * the else branch is the first Else child. PHP visitors receive visitPhpIf, and any other visitor
 * goes to the superclass accept.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.psi.elements.Else;
import com.jetbrains.php.lang.psi.elements.ElseIf;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IfImpl extends ControlStatementImpl implements If {

  public IfImpl(ASTNode node) {
    super(node);
  }

  @Override
  public @Nullable Statement getStatement() {
    return getStatementAfterCondition();
  }

  @Override
  public ElseIf[] getElseIfBranches() {
    List<ElseIf> result = new ArrayList<>();
    // Only direct children are scanned, so the branches keep child order, and an if without elseif
    // gives an empty array.
    for (PsiElement e : getChildren()) {
      if (e instanceof ElseIf) {
        result.add((ElseIf)e);
      }
    }
    return result.toArray(new ElseIf[0]);
  }

  @Override
  public @Nullable Else getElseBranch() {
    // This returns null when there is no else branch.
    return PsiTreeUtil.getChildOfType(this, Else.class);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof PhpElementVisitor) {
      ((PhpElementVisitor)visitor).visitPhpIf(this);
    }
    else {
      super.accept(visitor);
    }
  }
}
