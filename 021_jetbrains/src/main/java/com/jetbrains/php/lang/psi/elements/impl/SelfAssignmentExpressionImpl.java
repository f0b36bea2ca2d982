/*
 * Assignment expression that also carries an operator token: it inherits assignment handling from
 * AssignmentExpressionImpl, sends PHP visitors to visitPhpSelfAssignmentExpression and exposes the
 * operator through getOperation.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SelfAssignmentExpressionImpl extends AssignmentExpressionImpl implements SelfAssignmentExpression {
    public SelfAssignmentExpressionImpl(final ASTNode node) {
        super(node);
    }

    public void accept(@NotNull PsiElementVisitor visitor) {
        if (visitor instanceof PhpElementVisitor) {
            ((PhpElementVisitor) visitor).visitPhpSelfAssignmentExpression(this);
        } else {
            visitor.visitElement(this);
        }
    }

    @Nullable
    public PsiElement getOperation() {
        // Returns the first child whose type is in PhpTokenTypes.tsASGN_OPS, or null when no such
        // child exists.
        return findChildByType(PhpTokenTypes.tsASGN_OPS);
    }
}
