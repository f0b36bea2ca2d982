/*
 * PSI node for a list of parameters or arguments. It exposes its non-comment children as the
 * parameter array. During name resolution it offers each of them to a scope processor before
 * deferring to the inherited behaviour.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ParameterListImpl extends PhpPsiElementImpl implements ParameterList {

    public ParameterListImpl(ASTNode astNode) {
        super(astNode);
    }

    @NotNull
    public PsiElement[] getParameters() {
        // Every child except comments counts, and a null result from PhpPsiUtil.getChildren is
        // turned into an empty array below.
        final List<PsiElement> params = PhpPsiUtil.getChildren(this, new Condition<PsiElement>() {
            public boolean value(PsiElement paramTag) {
                return !(paramTag instanceof PsiComment);
            }
        }
        );

        final PsiElement[] paramsArray =
                params != null ? params.toArray(new PsiElement[params.size()]) : PsiElement.EMPTY_ARRAY;
        return paramsArray;
    }

    public void accept(@NotNull PsiElementVisitor visitor) {
        if (visitor instanceof PhpElementVisitor) {
            ((PhpElementVisitor) visitor).visitPhpParameterList(this);
        } else {
            visitor.visitElement(this);
        }
    }

    public boolean processDeclarations(@NotNull final PsiScopeProcessor processor,
                                       @NotNull final ResolveState state,
                                       final PsiElement lastParent,
                                       @NotNull final PsiElement place) {
        // Parameters are offered only when lastParent is null, meaning the walk enters this list
        // from outside and is not climbing out of one of its own children, and each parameter is
        // then given null as its lastParent.
        if (lastParent == null) {
            PsiElement[] parameters = getParameters();
            for (PsiElement parameter : parameters) {
                // As soon as one parameter returns false, the resolve walk stops, so later
                // parameters and the inherited declarations are not visited.
                if (!parameter.processDeclarations(processor, state, null, place)) return false;
            }
        }
        return super.processDeclarations(processor, state, lastParent, place);
    }
}
