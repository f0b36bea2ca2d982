/*
 * Statement element with arguments, whose argument handling is inherited from
 * StatementWithArgumentsImpl; its own code only routes PHP visitors to visitPhpUnset and gives any
 * other visitor visitElement.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.lang.psi.elements.PhpUnset;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpUnsetImpl extends StatementWithArgumentsImpl implements PhpUnset {
    public PhpUnsetImpl(final ASTNode node) {
        super(node);
    }

    @Override
    public void accept(@NotNull PsiElementVisitor visitor) {
        if (visitor instanceof PhpElementVisitor) {
            ((PhpElementVisitor) visitor).visitPhpUnset(this);
        } else {
            visitor.visitElement(this);
        }
    }
}
