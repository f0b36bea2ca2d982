/*
 * PSI node for a PHP isset construct. getVariables returns the checked operands, getType is always
 * BOOLEAN, and PHP-aware visitors are sent to visitPhpIsset while others get visitElement.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpIsset;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpIssetImpl extends PhpPsiElementImpl implements PhpIsset {
    public PhpIssetImpl(ASTNode node) {
        super(node);
    }

    public void accept(@NotNull PsiElementVisitor visitor) {
        if (visitor instanceof PhpElementVisitor) {
            ((PhpElementVisitor)visitor).visitPhpIsset(this);
        } else {
            visitor.visitElement(this);
        }
    }

    @NotNull
    public PhpExpression[] getVariables() {
        // findChildrenByClass collects only direct PhpExpression children, in source order, so an
        // isset without such children yields an empty array.
        final PhpExpression[] result = findChildrenByClass(PhpExpression.class);
        if (result == null) {
            throw new IllegalStateException("@NotNull method com/jetbrains/php/lang/psi/elements/impl/PhpIssetImpl.getVariables must not return null");
        }
        return result;
    }

    @NotNull
    public PhpType getType() {
        final PhpType result = PhpType.BOOLEAN;
        if (result == null) {
            throw new IllegalStateException("@NotNull method com/jetbrains/php/lang/psi/elements/impl/PhpIssetImpl.getType must not return null");
        }
        return result;
    }
}
