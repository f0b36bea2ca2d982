/*
 * Implements a PHP ternary whose parts are read by position: the first PSI child is the condition,
 * its next sibling the true branch, and the sibling after that the false branch. Declaration walks
 * visit the branches, false one first, before the default processing.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TernaryExpressionImpl extends PhpExpressionImpl implements TernaryExpression {
    public TernaryExpressionImpl(ASTNode node) {
        super(node);
    }

    @Nullable
    public PsiElement getCondition() {
        return getFirstPsiChild();
    }

    @Nullable
    public PsiElement getTrueVariant() {
        PhpPsiElement child = getFirstPsiChild();
        return child != null ? child.getNextPsiSibling() : null;
    }

    @Nullable
    public PsiElement getFalseVariant() {
        // Null when there are fewer than three parts.
        PhpPsiElement child = (PhpPsiElement)getTrueVariant();
        return child != null ? child.getNextPsiSibling() : null;
    }

    public void accept(@NotNull PsiElementVisitor visitor) {
        if (visitor instanceof PhpElementVisitor) ((PhpElementVisitor)visitor).visitPhpTernaryExpression(this);
        else visitor.visitElement(this);
    }

    public boolean processDeclarations(@NotNull PsiScopeProcessor processor,
                                       @NotNull ResolveState state,
                                       PsiElement lastParent,
                                       @NotNull PsiElement source) {
        final PsiElement right = getFalseVariant();
        // Branches are walked only when the walk comes from outside (lastParent null) or up from
        // the false branch. Coming from the false branch, only the true branch is walked, so the
        // branch just left is not revisited. Coming from the condition or the true branch, neither
        // branch is walked.
        if (lastParent == null || lastParent == right) {
            // Results of the branch walks are not used to stop processing
            if (lastParent != right) {
                right.processDeclarations(processor, state, null, source);
            }

            final PsiElement left = getTrueVariant();
            if (left != null) {
                left.processDeclarations(processor, state, null, source);
            }
        }

        // The result is always that of the default processing.
        return super.processDeclarations(processor, state, lastParent, source);
    }
}
