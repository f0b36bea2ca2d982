/*
 * PSI node for a do-while loop, which takes its condition from the second child instead of the
 * first, as the inherited lookup would.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.lang.psi.elements.DoWhile;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class DoWhileImpl extends ControlStatementImpl implements DoWhile {
  public DoWhileImpl(ASTNode node) {
    super(node);
  }

  @Override
  public PhpPsiElement getCondition() {
    PsiElement[] children = getChildren();
    // In do { ... } while (cond); the body comes first, so the condition is child 1; with fewer
    // children or a non-PHP child the result is null.
    if (children.length > 1 && children[1] instanceof PhpPsiElement) return (PhpPsiElement) children[1];
    return null;
  }

  @Override
    public void accept(@NotNull PsiElementVisitor psiElementVisitor) {
        if (psiElementVisitor instanceof PhpElementVisitor) ((PhpElementVisitor) psiElementVisitor).visitPhpDoWhile(this);
        else super.accept(psiElementVisitor);
    }
}
