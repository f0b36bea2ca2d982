/*
 * PSI node for a PHP continue statement. Argument handling is inherited from
 * StatementWithArgumentImpl, and this class only routes visitors.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.lang.psi.elements.PhpContinue;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpContinueImpl extends StatementWithArgumentImpl implements PhpContinue {
    public PhpContinueImpl(ASTNode node) {
        super(node);
    }

    public void accept(@NotNull PsiElementVisitor visitor) {
        // PHP-aware visitors receive visitPhpContinue, and all other visitors receive
        // visitElement.
        if (visitor instanceof PhpElementVisitor) {
            ((PhpElementVisitor) visitor).visitPhpContinue(this);
        } else {
            visitor.visitElement(this);
        }
    }
}
