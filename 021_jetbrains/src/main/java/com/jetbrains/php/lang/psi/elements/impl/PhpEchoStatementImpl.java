/*
 * PSI node for a PHP echo statement. Its arguments come from StatementWithArgumentsImpl, and this
 * class only dispatches visitors.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.lang.psi.elements.PhpEchoStatement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpEchoStatementImpl extends StatementWithArgumentsImpl implements PhpEchoStatement {
    public PhpEchoStatementImpl(ASTNode node) {
        super(node);
    }

    public void accept(@NotNull PsiElementVisitor visitor) {
        // PHP-aware visitors receive visitPhpEchoStatement, and any other visitor receives
        // visitElement.
        if (visitor instanceof PhpElementVisitor)
            ((PhpElementVisitor) visitor).visitPhpEchoStatement(this);
        else visitor.visitElement(this);
    }
}
