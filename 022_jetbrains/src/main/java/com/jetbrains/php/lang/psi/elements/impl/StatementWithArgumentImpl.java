/*
 * Exposes a statement whose single argument is its first PSI child.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.StatementWithArgument;

import org.jetbrains.annotations.Nullable;

public class StatementWithArgumentImpl extends StatementImpl implements StatementWithArgument {
    public StatementWithArgumentImpl(ASTNode node) {
        super(node);
    }

    @Nullable
    public PsiElement getArgument() {
        // Takes the first PSI child, whatever its kind; null when the statement has none.
        return (PsiElement)this.getFirstPsiChild();
    }
}
