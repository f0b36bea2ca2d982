/*
 * Implements a PHP unary expression. Its operator is the first child token in the unary-operator
 * token set, or null when there is none. PHP visitors get the unary-expression callback; any other
 * visitor sees a plain element.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UnaryExpressionImpl extends PhpExpressionImpl implements UnaryExpression {
    public UnaryExpressionImpl(ASTNode node) {
        super(node);
    }

    @Nullable
    public PsiElement getOperation() {
        return findChildByType(PhpTokenTypes.tsUNARY_OPS);
    }

    public void accept(@NotNull PsiElementVisitor visitor) {
        if (visitor instanceof PhpElementVisitor) ((PhpElementVisitor)visitor).visitPhpUnaryExpression(this);
        else visitor.visitElement(this);
    }
}
