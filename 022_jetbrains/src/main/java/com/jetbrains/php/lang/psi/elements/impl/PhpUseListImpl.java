/*
 * Provides the PSI element for a PHP `use` list, giving access to its individual `PhpUse`
 * declarations and telling whether the list imports traits. Visitors that understand PHP get the
 * specific `visitPhpUseList` callback.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpUseListImpl extends PhpPsiElementImpl implements PhpUseList {
    public PhpUseListImpl(ASTNode node) {
        super(node);
    }

    /**
     * Collects only direct children of type `PhpUse`; `PsiTreeUtil.getChildrenOfType` returns null
     * rather than an empty array when there are none.
     */
    public PhpUse[] getDeclarations() {
        return (PhpUse[])PsiTreeUtil.getChildrenOfType(this, PhpUse.class);
    }

    @Override
    public boolean isTraitImport() {
        // A `use` list whose stub-or-PSI parent is a class sits inside a class body, so it is
        // treated as a trait import.
        return PsiTreeUtil.getStubOrPsiParent(this) instanceof PhpClass;
    }

    public void accept(@NotNull PsiElementVisitor psiElementVisitor) {
        if (psiElementVisitor instanceof PhpElementVisitor) {
            ((PhpElementVisitor)psiElementVisitor).visitPhpUseList(this);
        } else {
            super.accept(psiElementVisitor);
        }

    }


}
