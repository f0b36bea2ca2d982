/*
 * Models an else branch, whose statement is its first PSI child, and offers that statement's
 * declarations during name resolution.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.jetbrains.php.lang.psi.elements.Else;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class ElseImpl extends StatementImpl implements Else {
    public ElseImpl(ASTNode astNode) {
        super(astNode);
    }

    @Override
    public PhpPsiElement getStatement() {
        return getFirstPsiChild();
    }

    public void accept(@NotNull PsiElementVisitor visitor) {
        if (visitor instanceof PhpElementVisitor) ((PhpElementVisitor)visitor).visitPhpElse(this);
        else visitor.visitElement(this);
    }
    
    public boolean processDeclarations(@NotNull PsiScopeProcessor processor, @NotNull ResolveState state, PsiElement lastParent, @NotNull PsiElement place) {
        // The statement is offered only when lastParent is null, meaning the walk did not arrive
        // from one of this node's children; a false from the statement stops the walk before the
        // superclass runs.
        if (lastParent == null) {
            PhpPsiElement statement = getStatement();
            if (statement != null) {
                if (!statement.processDeclarations(processor,state, null, place)) return false;
            }
        }
        return super.processDeclarations(processor, state, lastParent, place);
    }
}
