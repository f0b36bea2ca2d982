/*
 * Exposes a statement's arguments as its direct child PHP PSI elements.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.StatementWithArguments;

import org.jetbrains.annotations.NotNull;

public class StatementWithArgumentsImpl extends StatementImpl implements StatementWithArguments {
    public StatementWithArgumentsImpl(ASTNode node) {
        super(node);
    }

    @NotNull
    public PhpPsiElement[] getArguments() {
        // Only direct children that are `PhpPsiElement` instances are kept, in source order; a
        // statement without any gives an empty array.
        PhpPsiElement[] arguments = (PhpPsiElement[])this.findChildrenByClass(PhpPsiElement.class);

        return arguments;
    }
}
