/*
 * Implements the PSI node for a PHP throw; argument handling comes from StatementWithArgumentImpl,
 * and this class only routes PHP visitors to visitPhpThrow and all others to visitElement.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.lang.psi.elements.PhpThrow;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpThrowImpl extends StatementWithArgumentImpl implements PhpThrow {

    public PhpThrowImpl(ASTNode astNode) {
        super(astNode);
    }

    @Override
    public void accept(@NotNull PsiElementVisitor visitor) {
        if (visitor instanceof PhpElementVisitor) ((PhpElementVisitor)visitor).visitPhpThrow(this);
        else visitor.visitElement(this);
    }

}
