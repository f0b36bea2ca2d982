/*
 * PSI node for a PHP break statement whose optional argument comes from its superclass; PHP-aware
 * visitors get visitPhpBreak and all others get the generic visitElement.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.lang.psi.elements.PhpBreak;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpBreakImpl extends StatementWithArgumentImpl implements PhpBreak {
    public PhpBreakImpl(ASTNode astNode) {
        super(astNode);
    }

     public void accept(@NotNull PsiElementVisitor psiElementVisitor) {
        if (psiElementVisitor instanceof PhpElementVisitor){
            ((PhpElementVisitor)psiElementVisitor).visitPhpBreak(this);
        }
        else psiElementVisitor.visitElement(this);
    }
}
