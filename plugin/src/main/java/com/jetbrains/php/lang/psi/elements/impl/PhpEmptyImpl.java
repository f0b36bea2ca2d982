/*
 * PSI node for PHP's empty(...) construct. It routes visitors, lists the operand expressions found
 * among its children, and always reports a boolean type.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.lang.psi.elements.PhpEmpty;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

/**
 * <p>
 * Represents empty pseudofunction
 */
public class PhpEmptyImpl extends PhpPsiElementImpl implements PhpEmpty {
    public PhpEmptyImpl(ASTNode node) {
        super(node);
    }

    public void accept(@NotNull PsiElementVisitor visitor) {
        if (visitor instanceof PhpElementVisitor) {
            ((PhpElementVisitor) visitor).visitPhpEmpty(this);
        } else {
            visitor.visitElement(this);
        }
    }

    @NotNull
    public PhpExpression[] getVariables() {
        // Collects every PhpExpression child, so empty($a) yields the single expression $a.
        final PhpExpression[] r = findChildrenByClass(PhpExpression.class);

        assert r != null : "variables list cannot be null";
        return r;
    }

    @NotNull
    public PhpType getType() {
        // The type is fixed as boolean whatever the operands are, since empty in PHP yields true
        // or false.
        final PhpType ret = PhpType.BOOLEAN;
        if (ret != null) return ret;
        throw new IllegalStateException("@NotNull method com/jetbrains/php/lang/psi/elements/impl/PhpEmptyImpl.getType must not return null");
    }
}
