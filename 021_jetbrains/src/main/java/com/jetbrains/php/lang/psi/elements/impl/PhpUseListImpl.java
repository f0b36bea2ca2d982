/*
 * Groups use entries. getDeclarations returns the direct PhpUse children through PsiTreeUtil,
 * which gives null rather than an empty array when there are none. accept sends PHP visitors to
 * visitPhpUseList and other visitors to the inherited accept.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpUseListImpl extends PhpPsiElementImpl implements PhpUseList {
    public PhpUseListImpl(ASTNode node) {
        super(node);
    }

    @Override
    public PhpUse[] getDeclarations() {
        return PsiTreeUtil.getChildrenOfType(this, PhpUse.class);
    }

    @Override
    public void accept(@NotNull PsiElementVisitor psiElementVisitor) {
        if (psiElementVisitor instanceof PhpElementVisitor) {
            ((PhpElementVisitor) psiElementVisitor).visitPhpUseList(this);
        } else {
            super.accept(psiElementVisitor);
        }
    }
}
