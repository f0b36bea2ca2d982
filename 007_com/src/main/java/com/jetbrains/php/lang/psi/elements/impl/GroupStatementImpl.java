/*
 * Represents a group statement as a lazily parsed element created from raw text, so its children
 * are parsed only when first requested. Navigation to the first child and to the next or previous
 * sibling goes through PhpPsiElementImpl helpers that skip to the nearest PHP PSI element.
 * getStatements returns the superclass's raw children, while getChildren uses the PHP-specific
 * helper.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.impl.source.tree.LazyParseablePsiElement;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GroupStatementImpl extends LazyParseablePsiElement implements GroupStatement {
    public GroupStatementImpl(final CharSequence text) {
        super(PhpElementTypes.GROUP_STATEMENT, text);
    }

    @Override
    public PsiElement[] getStatements() {
        return super.getChildren();
    }

    @Override
    public void accept(@NotNull PsiElementVisitor visitor) {
        if (visitor instanceof PhpElementVisitor) {
            ((PhpElementVisitor) visitor).visitPhpGroupStatement(this);
        } else {
            // A visitor that is not PHP-aware gets a plain visitElement call rather than the
            // superclass's accept.
            visitor.visitElement(this);
        }
    }

    /**
     * Returns first PhpPsiElement in children collection.
     *
     * @return PhpPsiElement
     */
    @Nullable
    public PhpPsiElement getFirstPsiChild() {
        return PhpPsiElementImpl.findNextPhpPsiElement(getFirstChild());
    }

    /**
     * Returns first sibling of this element that also PhpPsiElement
     *
     * @return PhpPsiElement
     */
    @Nullable
    public PhpPsiElement getNextPsiSibling() {
        return PhpPsiElementImpl.findNextPhpPsiElement(getNextSibling());
    }

    /**
     * Returns first previous sibling of this element element that is PhpPsiElement
     *
     * @return PhpPsiElement
     */
    @Nullable
    public PhpPsiElement getPrevPsiSibling() {
        return PhpPsiElementImpl.findPrevPhpPsiElement(getPrevSibling());
    }

    @NotNull
    public PsiElement[] getChildren() {
        return PhpPsiElementImpl.getChildren(this);
    }
}
