/*
 * PSI node for a PHP static variable statement. accept sends PHP visitors to
 * visitPhpStaticStatement and any other visitor to the generic visitElement.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.lang.psi.elements.PhpStaticStatement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpStaticStatementImpl extends StatementImpl implements PhpStaticStatement {
    public PhpStaticStatementImpl(ASTNode node) {
        super(node);
    }

    public void accept(@NotNull PsiElementVisitor visitor) {
        if (visitor instanceof PhpElementVisitor) {
            ((PhpElementVisitor) visitor).visitPhpStaticStatement(this);
        } else {
            visitor.visitElement(this);
        }
    }

    @NotNull
    public Variable[] getVariables() {
        // Collects only direct Variable children, in source order, and gives an empty array when
        // there are none.
        return findChildrenByClass(Variable.class);
    }
}
