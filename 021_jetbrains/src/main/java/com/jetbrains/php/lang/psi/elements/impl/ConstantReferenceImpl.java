/*
 * Implements a reference to a PHP constant by name. resolveGlobal looks the name up in the project
 * index and keeps only the matches in this reference's namespace. resolveLocal scans the
 * containing file for constant declarations outside classes and functions. Renaming swaps in the
 * identifier node of a freshly built reference, and getType gives the null and boolean literals
 * fixed types before deferring to the superclass.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.completion.PhpCompletionUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import gnu.trove.THashSet;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ConstantReferenceImpl extends PhpReferenceImpl  implements ConstantReference {

    public ConstantReferenceImpl(ASTNode node) {
        super(node);
    }

    /**
     * PHP visitors get the constant-specific callback; any other visitor sees a plain element.
     */
    public void accept(@NotNull PsiElementVisitor visitor) {
        if (visitor instanceof PhpElementVisitor) ((PhpElementVisitor)visitor).visitPhpConstantReference(this);
        else visitor.visitElement(this);
    }

    /**
     * Collects every indexed constant with this name, then keeps those that
     * PhpIndex.filterNamedByNamespace accepts for getNamespaceName(); the set drops duplicates.
     */
    @NotNull
    public Collection<? extends PhpNamedElement> resolveGlobal(boolean b) {
        final THashSet<PhpNamedElement> globalConstants = new THashSet<PhpNamedElement>();
        PhpIndex index = PhpIndex.getInstance(getProject());

        String name = getName();
        Collection<Constant> constants = index.getConstantsByName(name);

        Collection<PhpNamedElement> filteredConstants = PhpIndex.filterNamedByNamespace(constants, getNamespaceName());
        globalConstants.addAll(filteredConstants);

        return globalConstants;
    }

    /**
     * The signature is the name prefixed with "#D", so a reference to FOO yields "#DFOO".
     */
    @NotNull
    public String getSignature() {
        return "#D" +  getName();
    }

    @NotNull
    public Set<? extends PhpNamedElement> resolveLocal() {
        final Set<Constant> results = new THashSet<Constant>();

        // Walks the whole containing file, not just the enclosing scope.
        getContainingFile().accept(new PhpRecursiveElementVisitor() {

            // Returning without visiting children keeps constants declared inside class bodies out
            // of the results; the function override below does the same for function bodies.
            @Override
            public void visitPhpClass(PhpClass clazz) {
                return;
            }

            @Override
            public void visitPhpFunction(Function function) {
                return;
            }

            // Adds a declaration when its name matches per PhpLangUtil.equalsConstantNames; with a
            // null name on this reference nothing is added and the set stays empty.
            public void visitPhpConstant(Constant constant) {
                CharSequence name = ConstantReferenceImpl.this.getNameCS();
                if (name != null && PhpLangUtil.equalsConstantNames(name, constant.getNameCS())) {
                    results.add(constant);
                }
            }
        });

        return results;
    }

    @NotNull
    public Object[] getVariants() {
        return PhpCompletionUtil.EMPTY_ARRAY;
    }

    /**
     * Builds a throwaway constant reference from the new name and puts its identifier node in
     * place of the current one. Nothing changes when there is no name node or the name is already
     * equal, and this element is returned either way.
     */
    public PsiElement handleElementRename(String newElementName) throws IncorrectOperationException {
        ASTNode nameNode = getNameNode();
        if (nameNode != null) {
            if (!getName().equals(newElementName)) {
                ConstantReference keyReference = PhpPsiElementFactory.createConstantReference(getProject(), newElementName);
                nameNode.getTreeParent().replaceChild(nameNode, keyReference.getNameNode());
            }
        }
        return this;
    }

    public PsiElement bindToElement(@NotNull PsiElement psiElement) throws IncorrectOperationException {
       throw new IncorrectOperationException("Method bindToElement is not yet implemented in " +  getClass().getName());
    }

    /**
     * Only Constant and PhpUse targets can match, and only when resolve() returns that very
     * instance.
     */
    public boolean isReferenceTo(PsiElement psiElement) {
        if (psiElement instanceof Constant || psiElement instanceof PhpUse) {
            return psiElement == resolve();
        }
        return false;
    }

    @Nullable
    public ASTNode getNameNode() {
        return getNode().findChildByType(PhpTokenTypes.IDENTIFIER);
    }

    /**
     * Null and true/false literals get fixed types here; other constants take whatever the
     * superclass infers.
     */
    @NotNull
    public PhpType getType() {
        if (PhpLangUtil.isNull(this)) {
            return PhpType.NULL;
        } else if (PhpLangUtil.isTrue(this) || PhpLangUtil.isFalse(this)) {
            return PhpType.BOOLEAN;
        } else {
            return super.getType();
        }
    }
}
