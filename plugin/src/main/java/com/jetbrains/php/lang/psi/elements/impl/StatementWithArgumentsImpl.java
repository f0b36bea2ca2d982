/*
 * A statement whose arguments are all its direct PhpPsiElement children, in text order.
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
        PhpPsiElement[] elements = findChildrenByClass(PhpPsiElement.class);
        assert elements != null;
        return elements;
    }
}
