/*
 * PSI node for a PHP multiple assignment such as list($a, $b) = $pair. The = operator token splits
 * its children: getVariables asks PhpPsiUtil for the PHP PSI children, with the operator passed as
 * the limit. getValue returns the first PHP PSI element after the operator.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.MultiassignmentExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class MultiassignmentExpressionImpl extends AssignmentExpressionImpl implements MultiassignmentExpression {
    public MultiassignmentExpressionImpl(ASTNode node) {
        super(node);
    }

    @NotNull
    public PhpPsiElement[] getVariables() {
        // This is null when the tree has no = token, and it is handed to the helper as it is.
        PsiElement operator = findChildByType(PhpTokenTypes.opASGN);

        final PhpPsiElement[] elements = PhpPsiUtil.findChildrenByClass(this, PhpPsiElement.class, operator);
        assert elements != null;
        return elements;
    }

    public PhpPsiElement getValue() {
        final PsiElement operator = findChildByType(PhpTokenTypes.opASGN);
        if (operator != null) {
            // Skips to the next PHP PSI element, so the value is the right-hand expression.
            // Incomplete code with no = token yields null.
            return PhpPsiUtil.nextPhpPsiElement(operator);
        }
        return null;
    }

    public void accept(@NotNull PsiElementVisitor visitor) {
        if (visitor instanceof PhpElementVisitor) {
            ((PhpElementVisitor) visitor).visitPhpMultiassignmentExpression(this);
        } else {
            visitor.visitElement(this);
        }
    }
}
