/*
 * Wraps a parsed yield node as a PHP element, inheriting its argument handling from
 * StatementWithArgumentImpl, and routes visitors to visitPhpYield.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.lang.psi.elements.PhpYield;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpYieldImpl extends StatementWithArgumentImpl implements PhpYield {
    public PhpYieldImpl(ASTNode node) {
        super(node);
    }

    @Override
    public void accept(@NotNull PsiElementVisitor visitor) {
        if (visitor instanceof PhpElementVisitor) {
            ((PhpElementVisitor)visitor).visitPhpYield(this);
        }
        else {
            // Visitors that are not PHP-aware still reach this node through the generic callback.
            visitor.visitElement(this);
        }
    }
}
