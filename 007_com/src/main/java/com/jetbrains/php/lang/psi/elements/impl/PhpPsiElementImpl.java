/*
 * Base PSI element for the PHP tree, built from either a stub or an AST node, that reports the PHP
 * language, has no icon and sends PHP visitors to visitPhpElement. Child and sibling navigation
 * skips leaf nodes. The static finders walk siblings until they reach the first node backed by a
 * CompositeElement, and return it only if it is a PhpPsiElement. getChildren keeps only composite
 * children, so tokens and whitespace never appear in its results.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.codeInsight.completion.CompletionUtil;
import com.intellij.extapi.psi.StubBasedPsiElementBase;
import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.impl.source.tree.CompositeElement;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.util.PsiUtilCore;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpPsiElementImpl<T extends StubElement> extends StubBasedPsiElementBase<T> implements PhpPsiElement {

    public PhpPsiElementImpl(T stub, @NotNull IStubElementType nodeType) {
        super(stub, nodeType);
    }

    public PhpPsiElementImpl(ASTNode node) {
        super(node);
    }

    @Override
    @NotNull
    public PsiElement getOriginalElement() {
        // During completion the element may sit in a copy of the file; CompletionUtil maps it back
        // to its counterpart in the original file, and the cast assumes that counterpart is also a
        // PhpPsiElement.
        final PhpPsiElement original = (PhpPsiElement) CompletionUtil.getOriginalElement(this);
        assert original != null :getText();
        return original;
    }

    @Override
    public String toString() {
        // The debug text is the element type's name, read through the AST node.
        return getNode().getElementType().toString();
    }

    @Override
    @NotNull
    public Language getLanguage() {
        return PhpFileType.INSTANCE.getLanguage();
    }

    @Override
    @Nullable
    public Icon getIcon() {
        return null;
    }

    @Override
    @Nullable
    public Icon getIcon(int flags) {
        // The flags are ignored, so a subclass only has to override getIcon() to supply the icon
        // for both calls.
        return getIcon();
    }

    @Override
    public void accept(@NotNull PsiElementVisitor visitor) {
        // PHP visitors get the single visitPhpElement hook; any other visitor falls back to the
        // platform's generic dispatch.
        if (visitor instanceof PhpElementVisitor) {
            ((PhpElementVisitor)visitor).visitPhpElement(this);
        } else {
            super.accept(visitor);
        }
    }

    @Override
    @Nullable
    public PhpPsiElement getFirstPsiChild() {
        return findNextPhpPsiElement(getFirstChild());
    }

    @Override
    @Nullable
    public PhpPsiElement getNextPsiSibling() {
        return findNextPhpPsiElement(getNextSibling());
    }

    @Nullable
    public static PhpPsiElement findNextPhpPsiElement(PsiElement child) {
        while (child != null) {
            final ASTNode astNode = child.getNode();
            // The search ends at the first composite node, even when that node is not a
            // PhpPsiElement. For example, siblings [whitespace, non-PHP composite, PhpPsiElement]
            // yield null rather than the third element.
            if (astNode instanceof CompositeElement) return child instanceof PhpPsiElement ? (PhpPsiElement) child : null;
            child = child.getNextSibling();
        }
        return null;
    }

    @Override
    @Nullable
    public PhpPsiElement getPrevPsiSibling() {
        return findPrevPhpPsiElement(getPrevSibling());
    }

    @Nullable
    public static PhpPsiElement findPrevPhpPsiElement(PsiElement child) {
        while (child != null) {
            final ASTNode astNode = child.getNode();
            // This mirrors findNextPhpPsiElement but walks backwards; a composite non-PHP element
            // likewise ends the search with null.
            if (astNode instanceof CompositeElement) return child instanceof PhpPsiElement ? (PhpPsiElement) child : null;
            child = child.getPrevSibling();
        }
        return null;
    }

    @Override
    @NotNull
    public PsiElement[] getChildren() {
        return getChildren(this);
    }

    // collects only the composite (non-leaf) children
    @NotNull
    public static PsiElement[] getChildren(@NotNull final PsiElement element) {
        PsiElement psiChild = element.getFirstChild();
        // Elements without children return the shared empty array without allocating a list.
        if (psiChild == null) return PsiElement.EMPTY_ARRAY;

        List<PsiElement> result = new ArrayList<PsiElement>();
        while (psiChild != null) {
            if (psiChild.getNode() instanceof CompositeElement) {
                result.add(psiChild);
            }
            psiChild = psiChild.getNextSibling();
        }
        return PsiUtilCore.toPsiElementArray(result);
    }
}
