/*
 * Wraps a parenthesized PHP expression and offers two ways to strip nested parentheses. Both walk
 * down through directly nested parenthesized children. They differ only in what they return when
 * the innermost pair is empty.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ParenthesizedExpressionImpl extends PhpExpressionImpl implements ParenthesizedExpression {
    public ParenthesizedExpressionImpl(ASTNode astNode) {
        super(astNode);
    }

    @Override
    @Nullable
    public PhpPsiElement getArgument() {
        // The argument is the first PHP PSI child, so empty parentheses yield null.
        return getFirstPsiChild();
    }

    @NotNull
    @Override
    public PhpPsiElement unparenthesize() {
        ParenthesizedExpression curElement = this;
        PhpPsiElement curChild = curElement.getArgument();

        while (curChild instanceof ParenthesizedExpression) {
            curElement = (ParenthesizedExpression) curChild;
            curChild = curElement.getArgument();
        }

        // When the innermost parentheses have no argument, this returns that innermost
        // parenthesized node, which keeps the result non-null; for ((x)) it returns x.
        return curChild != null ? curChild : curElement;
    }

    @Nullable
    @Override
    public PhpPsiElement extract() {
        ParenthesizedExpression curElement = this;
        PhpPsiElement curChild = curElement.getArgument();
        while (curChild instanceof ParenthesizedExpression) {
            curElement = (ParenthesizedExpression)curChild;
            curChild = curElement.getArgument();
        }

        // Unlike unparenthesize, this returns null when the innermost parentheses are empty.
        return curChild;
    }

    public void accept(@NotNull PsiElementVisitor psiElementVisitor) {
        if (psiElementVisitor instanceof PhpElementVisitor) {
            ((PhpElementVisitor) psiElementVisitor).visitPhpParenthesizedExpression(this);
        } else {
            psiElementVisitor.visitElement(this);
        }
    }
}
