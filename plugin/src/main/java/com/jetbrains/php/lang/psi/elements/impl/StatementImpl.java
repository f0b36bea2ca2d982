package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class StatementImpl extends PhpPsiElementImpl implements Statement {
    public StatementImpl(ASTNode node) {
        super(node);
    }

    /**
     * Only the first PSI child is asked for declarations, and its result is returned as is. Later
     * children are never walked here. The superclass walk runs only when the statement has no PSI
     * child.
     */
    public boolean processDeclarations(@NotNull PsiScopeProcessor processor, @NotNull ResolveState state, PsiElement lastParent, @NotNull PsiElement place) {
        /*
          By default pass processing on to first child
         */
        PhpPsiElement child = getFirstPsiChild();
        if (child != null) return child.processDeclarations(processor, state, lastParent, place);
        return super.processDeclarations(processor, state, lastParent, place);
    }

    protected void accept(@NotNull PhpElementVisitor visitor) {
        // PHP visitors get the statement-specific callback (through PhpPsiElementImpl, so that
        // subclasses' own callbacks win); any other visitor sees a plain element.
        visitor.visitPhpStatement(this);
    }
}
