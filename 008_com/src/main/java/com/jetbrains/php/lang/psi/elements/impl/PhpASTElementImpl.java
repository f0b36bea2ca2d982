/*
 * Base class for PHP PSI elements backed directly by an AST node. Child and sibling navigation
 * skips ahead to the nearest PhpPsiElement using PhpPsiElementImpl's find helpers, which start
 * from the raw neighbouring element. The containing file is looked up through the node, and
 * deletion goes through the parent.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.codeInsight.completion.CompletionUtil;
import com.intellij.extapi.psi.ASTDelegatePsiElement;
import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.CheckUtil;
import com.intellij.psi.impl.source.tree.SharedImplUtil;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpASTElementImpl extends ASTWrapperPsiElement implements PhpPsiElement {
    protected PhpASTElementImpl(ASTNode astNode) {
        super(astNode);
    }

    @Override
    public PsiFile getContainingFile() {
        // The file is found from the AST node through SharedImplUtil rather than by walking PSI
        // parents.
        return SharedImplUtil.getContainingFile(getNode());
    }

    @Override
    @Nullable
    public PhpPsiElement getFirstPsiChild() {
        return PhpPsiElementImpl.findNextPhpPsiElement(getFirstChild());
    }

    @Override
    @Nullable
    public PhpPsiElement getNextPsiSibling() {
        return PhpPsiElementImpl.findNextPhpPsiElement(getNextSibling());
    }

    @Override
    @Nullable
    public PhpPsiElement getPrevPsiSibling() {
        return PhpPsiElementImpl.findPrevPhpPsiElement(getPrevSibling());
    }

    @Override
    public String toString() {
        return getNode().getElementType().toString();
    }

    @NotNull
    @Override
    public PsiElement getOriginalElement() {
        // During completion the PSI is a copy; CompletionUtil maps it back to the element in the
        // original file, and this element is returned when no original is found.
        PhpPsiElement originalElement = (PhpPsiElement)CompletionUtil.getOriginalElement(this);
        return originalElement != null ? originalElement : this;
    }

    @Override
    public void delete() throws IncorrectOperationException {
        // An AST-delegating parent is asked, after a writability check, to remove this node
        // directly; any other parent deletes the range that starts and ends at this element.
        if (getParent() instanceof ASTDelegatePsiElement) {
            CheckUtil.checkWritable(this);
            ((ASTDelegatePsiElement)getParent()).deleteChildInternal(getNode());
        } else {
            getParent().deleteChildRange(this, this);
        }
    }
}
