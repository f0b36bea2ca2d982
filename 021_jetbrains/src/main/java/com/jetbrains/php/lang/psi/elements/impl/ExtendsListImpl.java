/*
 * Exposes the class references named in an extends clause, taken from this node's direct
 * ClassReference children; an empty clause gives an empty array.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ExtendsList;

import org.jetbrains.annotations.NotNull;

public class ExtendsListImpl extends PhpPsiElementImpl implements ExtendsList {
    public ExtendsListImpl(ASTNode node) {
        super(node);
    }

    @NotNull
    public ClassReference[] getReferenceElements() {
        ClassReference[] result = findChildrenByClass(ClassReference.class);
        assert result != null;
        return result;
    }
}
