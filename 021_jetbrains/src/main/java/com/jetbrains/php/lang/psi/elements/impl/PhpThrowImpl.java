/*
 * PSI node for a PHP throw statement; the thrown expression is handled by the argument-bearing
 * statement base. accept sends PHP visitors to visitPhpThrow and any other visitor to the generic
 * visitElement.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.lang.psi.elements.PhpThrow;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpThrowImpl extends StatementWithArgumentImpl implements PhpThrow {
    public PhpThrowImpl(ASTNode node) {
        super(node);
    }

    public void accept(@NotNull PsiElementVisitor visitor) {
        if (visitor instanceof PhpElementVisitor) {
            ((PhpElementVisitor) visitor).visitPhpThrow(this);
        } else {
            visitor.visitElement(this);
        }
    }
}
