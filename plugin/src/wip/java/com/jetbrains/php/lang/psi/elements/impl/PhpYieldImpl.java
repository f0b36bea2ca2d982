package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.lang.psi.elements.PhpYield;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

/**
 * PSI element for a PHP yield; its argument is handled by the shared statement-with-argument base.
 */
public class PhpYieldImpl extends StatementWithArgumentImpl implements PhpYield {
    public PhpYieldImpl(ASTNode astNode) {
        super(astNode);
    }

    @Override
    public void accept(@NotNull PsiElementVisitor visitor) {
        if (visitor instanceof PhpElementVisitor) {
            ((PhpElementVisitor) visitor).visitPhpYield(this);
        } else {
            visitor.visitElement(this);
        }
    }

    @NotNull
    @Override
    public PhpType getType() {
        // No type is inferred for yield here: the empty type is always returned, not void.
        return PhpType.EMPTY;
    }
}
