/*
 * PSI node for a PHP return statement; the returned expression is handled by the argument-bearing
 * statement base. accept sends PHP visitors to visitPhpReturn and any other visitor to the generic
 * visitElement.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpReturnImpl extends StatementWithArgumentImpl implements PhpReturn {
    public PhpReturnImpl(ASTNode node) {
        super(node);
    }

    public void accept(@NotNull PsiElementVisitor visitor) {
        if (visitor instanceof PhpElementVisitor) {
            ((PhpElementVisitor) visitor).visitPhpReturn(this);
        } else {
            visitor.visitElement(this);
        }
    }
}
