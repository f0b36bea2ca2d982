/*
 * Models a do-while loop. The body comes before the condition, so the condition is read as the
 * second child. Null is returned when there are fewer than two children or that child is not a PHP
 * element.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.lang.psi.elements.DoWhile;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class DoWhileImpl extends ControlStatementImpl implements DoWhile {
    public DoWhileImpl(ASTNode astNode) {
        super(astNode);
    }

    @Override
    public PhpPsiElement getCondition() {
        PsiElement[] children = getChildren();
        if (children.length > 1 && children[1] instanceof PhpPsiElement) {
            return (PhpPsiElement) children[1];
        }
        return null;
    }

    public void accept(@NotNull PsiElementVisitor psiElementVisitor) {
        // Non-PHP visitors fall through to the superclass accept.
        if (psiElementVisitor instanceof PhpElementVisitor) ((PhpElementVisitor)psiElementVisitor).visitPhpDoWhile(this);
        else super.accept(psiElementVisitor);
    }
}
