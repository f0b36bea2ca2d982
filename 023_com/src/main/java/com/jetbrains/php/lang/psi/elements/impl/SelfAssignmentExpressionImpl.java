/*
 * Implements the PSI element for a compound assignment such as `$a += 1`, built on the plain
 * assignment implementation. The operator is whichever child token belongs to the tsASGN_OPS set,
 * and the visitor goes to visitPhpSelfAssignmentExpression.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiUtilCore;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SelfAssignmentExpressionImpl extends AssignmentExpressionImpl implements SelfAssignmentExpression {
    public SelfAssignmentExpressionImpl(ASTNode astNode) {
        super(astNode);
    }

    @Override
    public void accept(@NotNull PsiElementVisitor visitor) {
        if (visitor instanceof PhpElementVisitor) {
            ((PhpElementVisitor)visitor).visitPhpSelfAssignmentExpression(this);
        }
        else {
            visitor.visitElement(this);
        }
    }

    @Override
    public @Nullable PsiElement getOperation() {
        // First child whose type is in the assignment-operator token set; null if there is no such
        // child.
        return findChildByType(PhpTokenTypes.tsASGN_OPS);
    }

    @Override
    public @Nullable IElementType getOperationType() {
        // PsiUtilCore.getElementType returns null for a null element, so a missing operator gives
        // null instead of an exception.
        return PsiUtilCore.getElementType(findChildByType(PhpTokenTypes.tsASGN_OPS));
    }
}
