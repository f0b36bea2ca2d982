/*
 * Models an elseif branch and lets its condition and statement contribute declarations during name
 * resolution before the enclosing scopes do.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.jetbrains.php.lang.psi.elements.ElseIf;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class ElseIfImpl extends ControlStatementImpl implements ElseIf {
    public ElseIfImpl(ASTNode node) {
        super(node);
    }

    public void accept(@NotNull PsiElementVisitor visitor) {
        if (visitor instanceof PhpElementVisitor) ((PhpElementVisitor)visitor).visitPhpElseIf(this);
        else visitor.visitElement(this);
    }

    @Override
    public boolean processDeclarations(@NotNull PsiScopeProcessor processor, @NotNull ResolveState state, PsiElement lastParent, @NotNull PsiElement place) {
        // When the lookup starts inside the condition, neither part is offered. Otherwise the
        // condition is processed first, then the statement unless the lookup came from it. A false
        // result from either stops the walk, and each child is entered with a null lastParent.
        PhpPsiElement condition = getCondition();
        if (condition != lastParent) {
            if (!(condition == null || condition.processDeclarations(processor,state, null, place))) return false;

            PhpPsiElement statement = getStatement();
            if (statement != null && statement != lastParent) {
                if (!statement.processDeclarations(processor,state, null, place)) return false;
            }
        }

        return super.processDeclarations(processor, state, lastParent, place);
    }
}
