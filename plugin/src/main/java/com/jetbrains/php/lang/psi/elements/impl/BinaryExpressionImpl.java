/*
 * Wraps a PHP binary expression node. The left and right operands are the first and second PSI
 * children. The operator is the first child token in the binary-operator set. Visitors that know
 * PHP get a dedicated callback, and all others get the generic one.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiUtilCore;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BinaryExpressionImpl extends PhpExpressionImpl implements BinaryExpression {

    public BinaryExpressionImpl(ASTNode node) {
        super(node);
    }

    @Nullable
    public PsiElement getLeftOperand() {
        return getFirstPsiChild();
    }

    @Nullable
    public PsiElement getRightOperand() {
        PhpPsiElement child = getFirstPsiChild();
        // The right operand is the sibling after the left one, so an expression with no PSI
        // children yields null.
        return child != null ? child.getNextPsiSibling() : null;
    }

    public PsiElement getOperation() {
        return findChildByType(PhpTokenTypes.tsBINARY_OPS);
    }

    public IElementType getOperationType() {
        PsiElement type = findChildByType(PhpTokenTypes.tsBINARY_OPS);
        // This uses the same token lookup as getOperation and returns only that token's element
        // type.
        return PsiUtilCore.getElementType(type);
    }

    @Override
    public void accept(@NotNull PsiElementVisitor visitor) {
        if (visitor instanceof PhpElementVisitor) {
            ((PhpElementVisitor)visitor).visitPhpBinaryExpression(this);
        } else {
            visitor.visitElement(this);
        }
    }

}
