/*
 * PSI node for a PHP continue statement whose optional argument comes from its superclass;
 * PHP-aware visitors get visitPhpContinue and all others get the generic visitElement.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.lang.psi.elements.PhpContinue;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpContinueImpl extends StatementWithArgumentImpl implements PhpContinue {
    public PhpContinueImpl(ASTNode astNode) {
        super(astNode);
    }

    public void accept(@NotNull PsiElementVisitor psiElementVisitor) {
        if (psiElementVisitor instanceof PhpElementVisitor){
            ((PhpElementVisitor)psiElementVisitor).visitPhpContinue(this);
        }
        else psiElementVisitor.visitElement(this);
    }
}
