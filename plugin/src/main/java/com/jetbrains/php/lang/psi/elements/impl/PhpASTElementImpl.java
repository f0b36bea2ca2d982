/*
 * Base PSI element for PHP nodes backed directly by an AST node. Visitor dispatch splits into a
 * PHP-visitor path, which subclasses take over through the protected accept overload, and a
 * generic path. It adds child and sibling navigation that skips ahead to PHP PSI elements, maps
 * completion copies back to their original element, and deletes itself through its parent.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.codeInsight.completion.CompletionUtil;
import com.intellij.extapi.psi.ASTDelegatePsiElement;
import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.CheckUtil;
import com.intellij.psi.impl.source.tree.SharedImplUtil;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpASTElementImpl extends ASTWrapperPsiElement implements PhpPsiElement  {

    protected PhpASTElementImpl(ASTNode astNode) {
        super(astNode);
    }

    public void accept(@NotNull PsiElementVisitor psiElementVisitor) {
        if (psiElementVisitor instanceof PhpElementVisitor) {
            // PHP visitors go to the protected overload, so subclasses can pick their own visit
            // method without checking the visitor type again.
            accept((PhpElementVisitor) psiElementVisitor);
        } else {
            super.accept(psiElementVisitor);
        }
    }

    /** Subclasses call their own visit method here. */
    protected void accept(@NotNull PhpElementVisitor phpElementVisitor) {
        phpElementVisitor.visitPhpElement(this);
    }

    public PsiFile getContainingFile(){
        ASTNode node = getNode();
        return SharedImplUtil.getContainingFile(node);
    }

    @Override
    @Nullable
    public PhpPsiElement getFirstPsiChild() {
        // Starts at the raw first child and lets findNextPhpPsiElement move forward to a PHP PSI
        // element; the result is null when there is none.
        return PhpPsiElementImpl.findNextPhpPsiElement(getFirstChild());
    }

    @Nullable
    public PhpPsiElement getNextPsiSibling() {
        return PhpPsiElementImpl.findNextPhpPsiElement(getNextSibling());
    }

    @Override
    @Nullable
    public PhpPsiElement getPrevPsiSibling() {
        return PhpPsiElementImpl.findPrevPhpPsiElement(getPrevSibling());
    }

    public String toString() {
        return getNode().getElementType().toString();
    }

    @NotNull
    public PsiElement getOriginalElement() {
        PhpPsiElement original = (PhpPsiElement) CompletionUtil.getOriginalElement(this);
        // When no original element is found, the element itself is returned, keeping the result
        // non-null.
        return original != null ? original : this;
    }

    public void delete() throws IncorrectOperationException {
        // An ASTDelegatePsiElement parent removes the child node directly after the writability
        // check; any other parent deletes the one-element range.
        if (getParent() instanceof ASTDelegatePsiElement) {
            CheckUtil.checkWritable(this);
            ((ASTDelegatePsiElement)getParent()).deleteChildInternal(getNode());
        }
        else {
            getParent().deleteChildRange(this, this);
        }
    }
}
