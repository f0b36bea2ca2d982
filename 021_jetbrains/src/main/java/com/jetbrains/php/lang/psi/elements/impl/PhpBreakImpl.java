/*
 * PSI node for a PHP break statement. Argument handling is inherited from
 * StatementWithArgumentImpl, and this class only routes visitors.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.lang.psi.elements.PhpBreak;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpBreakImpl extends StatementWithArgumentImpl implements PhpBreak {
    public PhpBreakImpl(ASTNode node) {
        super(node);
    }

    public void accept(@NotNull PsiElementVisitor visitor) {
        // PHP-aware visitors receive visitPhpBreak, and all other visitors receive visitElement.
        if (visitor instanceof PhpElementVisitor) {
            ((PhpElementVisitor) visitor).visitPhpBreak(this);
        } else {
            visitor.visitElement(this);
        }
    }
}
