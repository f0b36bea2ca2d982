/*
 * Represents a PHP assignment. The first PHP child is the target, and the first later child that
 * is an expression is the value. Declaration lookup walks both children and then the inherited
 * step, skipping whichever child the walk came up from.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AssignmentExpressionImpl extends PhpExpressionImpl implements AssignmentExpression {
  public AssignmentExpressionImpl(ASTNode node) {
    super(node);
  }

  @Nullable
  public PhpPsiElement getVariable() {
    return getFirstPsiChild();
  }

  @Nullable
  public PhpPsiElement getValue() {
    // Starts at the target and moves right, so the target itself is never returned. For $a = $b it
    // returns $b, and it returns null if no expression follows.
    PhpPsiElement e = getFirstPsiChild();
    while (e != null) {
      e = e.getNextPsiSibling();
      if (e instanceof PhpExpression) break;
    }
    return e;
  }

  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof PhpElementVisitor) ((PhpElementVisitor) visitor).visitPhpAssignmentExpression(this);
    else visitor.visitElement(this);
  }

  public boolean processDeclarations(@NotNull PsiScopeProcessor processor, @NotNull ResolveState substitutor, PsiElement lastParent, @NotNull PsiElement place) {
    // the assigned value is processed before the variable
    PsiElement value = getValue();
    if (value != lastParent && value != null) {
      // Passing null as lastParent lets the value search all of itself; a false return means the
      // processor is done, and the walk stops.
      if (!value.processDeclarations(processor, substitutor, null, place)) return false;
    }
    PsiElement variable = getVariable();
    // Skipping lastParent keeps a lookup that started inside the target from re-entering it.
    if (variable != lastParent && variable != null) {
      if (!variable.processDeclarations(processor, substitutor, null, place)) return false;
    }
    return super.processDeclarations(processor, substitutor, lastParent, place);
  }
}
