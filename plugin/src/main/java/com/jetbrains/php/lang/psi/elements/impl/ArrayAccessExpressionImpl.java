/*
 * Represents a PHP array access such as $a[1]. It pairs the accessed expression with its index,
 * hands itself to the PHP visitor, and forwards declaration lookup into its value.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ArrayAccessExpressionImpl extends PhpExpressionImpl implements ArrayAccessExpression {
  public ArrayAccessExpressionImpl(ASTNode node) {
    super(node);
  }

  @Nullable
  public ArrayIndex getIndex() {
    // The index is taken from the second PHP child. The result is null when there is only one
    // child, or when the second child is not an ArrayIndex.
    PhpPsiElement child = getFirstPsiChild();
    if (child != null) {
      PhpPsiElement sibling = child.getNextPsiSibling();
      if (sibling instanceof ArrayIndex) {
        return (ArrayIndex) sibling;
      }

    }
    return null;
  }

  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof PhpElementVisitor) ((PhpElementVisitor) visitor).visitPhpArrayAccessExpression(this);
    else visitor.visitElement(this);
  }

  public boolean processDeclarations(@NotNull PsiScopeProcessor processor, @NotNull ResolveState substitutor, PsiElement lastParent, @NotNull PsiElement place) {
    PsiElement value = getValue();
    // Skips the child the walk came up from, so it is not processed twice; a false from the value
    // stops the walk before the inherited step runs.
    if (value != lastParent && value != null) {
      if (!value.processDeclarations(processor, substitutor, null, place)) return false;
    }
    return super.processDeclarations(processor, substitutor, lastParent, place);
  }

}
