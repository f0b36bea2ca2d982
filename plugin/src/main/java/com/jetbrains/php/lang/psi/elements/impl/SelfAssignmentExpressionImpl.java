/*
 * Models a compound assignment expression such as `$a += 1`. It reuses the assignment parsing of
 * its superclass and adds lookup of the operator token. PHP visitors get
 * `visitPhpSelfAssignmentExpression`.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SelfAssignmentExpressionImpl extends AssignmentExpressionImpl implements SelfAssignmentExpression {
    public SelfAssignmentExpressionImpl(ASTNode astNode) {
        super(astNode);
    }

    public void accept(@NotNull PsiElementVisitor psiElementVisitor) {
        if (psiElementVisitor instanceof PhpElementVisitor) {
            ((PhpElementVisitor)psiElementVisitor).visitPhpSelfAssignmentExpression(this);
        } else {
            psiElementVisitor.visitElement(this);
        }

    }

    @Nullable
    public PsiElement getOperation() {
        // Finds the child token that belongs to the `tsASGN_OPS` set; for `$a .= "x"` this is the
        // `.=` token, and null if no such token is present.
        return findChildByType(PhpTokenTypes.tsASGN_OPS);
    }

    @Override
    @Nullable
    public IElementType getOperationType() {
        // Repeats the token lookup and reports only its element type. For `$a -= 2` the result is
        // the type of the `-=` token; a missing operator gives null.
        PsiElement operation = findChildByType(PhpTokenTypes.tsASGN_OPS);
        return operation != null ? operation.getNode().getElementType() : null;
    }
}
