/*
 * Represents a PHP while loop; the loop structure itself comes from the control-statement
 * superclass.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.lang.psi.elements.While;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class WhileImpl extends ControlStatementImpl implements While {
    public WhileImpl(ASTNode node) {
        super(node);
    }

    public void accept(@NotNull PsiElementVisitor psiElementVisitor) {
        if (psiElementVisitor instanceof PhpElementVisitor) {
            ((PhpElementVisitor)psiElementVisitor).visitPhpWhile(this);
        } else {
            // Visitors that are not PHP-specific fall back to the control-statement handling.
            super.accept(psiElementVisitor);
        }

    }

}
