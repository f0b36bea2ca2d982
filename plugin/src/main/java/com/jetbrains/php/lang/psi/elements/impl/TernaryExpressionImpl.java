/*
 * Implements a PHP ternary that also covers the short form "a ?: b", which has only two parts. The
 * parts are read by position from the condition's following siblings. isShort decides how they map
 * to the true and false variants. processDeclarations then walks those variants, false first,
 * before the default processing.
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
    public PhpPsiElement getCondition() {
        return this.getFirstPsiChild();
    }

    /**
     * Short when nothing follows the first expression; this is also true when the first expression
     * itself is missing.
     */
    public boolean isShort() {
        return this.getSecondExpression() == null;
    }

    @Nullable
    public PsiElement getTrueVariant() {
        // In the short form the condition doubles as the true result: for "$a ?: $b" the true
        // variant is $a and the false variant is $b. In the full form they are the second and
        // third parts.
        return !this.isShort() ? this.getFirstExpression() : this.getCondition();
    }

    @Nullable
    public PsiElement getFalseVariant() {
        return !this.isShort() ? this.getSecondExpression() : this.getFirstExpression();
    }

    @Nullable
    private PsiElement getFirstExpression() {
        PhpPsiElement condition = this.getCondition();
        return condition != null ? condition.getNextPsiSibling() : null;
    }

    @Nullable
    private PsiElement getSecondExpression() {
        PhpPsiElement expr1 = (PhpPsiElement)this.getFirstExpression();
        return expr1 != null ? expr1.getNextPsiSibling() : null;
    }

    public void accept(@NotNull PsiElementVisitor psiElementVisitor) {
        if (psiElementVisitor instanceof PhpElementVisitor) {
            ((PhpElementVisitor)psiElementVisitor).visitPhpTernaryExpression(this);
        } else {
            psiElementVisitor.visitElement(this);
        }

    }

    public boolean processDeclarations(@NotNull PsiScopeProcessor processor,
                                       @NotNull ResolveState state,
                                       PsiElement lastParent,
                                       @NotNull PsiElement source) {
        final PsiElement right = getFalseVariant();
        // Branches are walked only when the walk comes from outside or up from the false variant,
        // and the variant just left is never walked again. Which parts count as the variants
        // follows isShort.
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

        // The branch walks' results are ignored; only the default processing decides the return.
        return super.processDeclarations(processor, state, lastParent, source);
    }
}
