/*
 * Base PSI element for PHP nodes that wrap an AST node. It moves between PHP PSI elements by
 * skipping other children through the PhpPsiElementImpl helpers. It finds its file by climbing out
 * of nested instances of this class. It maps completion copies back to their original element.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.codeInsight.completion.CompletionUtil;
import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiInvalidElementAccessException;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

import org.jetbrains.annotations.Nullable;

public class PhpASTElementImpl extends ASTWrapperPsiElement implements PhpPsiElement {
    public PhpASTElementImpl(ASTNode astNode) {
        super(astNode);
    }

    public PsiFile getContainingFile() {
        PsiElement testElement = this;

        // The loop climbs past every ancestor that is itself a PhpASTElementImpl, then asks the
        // first other ancestor for its file, and a detached element with no such ancestor throws
        // PsiInvalidElementAccessException.
        while (testElement.getParent() instanceof PhpASTElementImpl) {
            testElement = testElement.getParent();
        }

        PsiElement container = testElement.getParent();

        if (container == null) {
            throw new PsiInvalidElementAccessException(this);
        }

        return container.getContainingFile();
    }

    @Nullable
    public PhpPsiElement getFirstPsiChild() {
        return PhpPsiElementImpl.findNextPhpPsiElement(getFirstChild());
    }

    @Nullable
    public PhpPsiElement getNextPsiSibling() {
        return PhpPsiElementImpl.findNextPhpPsiElement(getNextSibling());
    }

    @Nullable
    public PhpPsiElement getPrevPsiSibling() {
        return PhpPsiElementImpl.findPrevPhpPsiElement(getPrevSibling());
    }

    public String toString() {
        return getNode().getElementType().toString();
    }

    public PsiElement getOriginalElement() {
        // During completion the code works on a copy of the file, so this maps back to the element
        // in the real file and falls back to this element when no original is found.
        PhpPsiElement originalElement = (PhpPsiElement) CompletionUtil.getOriginalElement(this);
        return originalElement == null ? this : originalElement;
    }
}
