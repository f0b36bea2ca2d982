/*
 * Models a PHP try statement. It gives access to its body statement, its catch clauses and an
 * optional finally block, each found among the node's direct children. A PHP-aware visitor
 * receives `visitPhpTry`; any other visitor is treated as seeing a generic element.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.Finally;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Try;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TryImpl extends StatementImpl implements Try {
    public TryImpl(ASTNode node) {
        super(node);
    }

    @Nullable
    public Statement getStatement() {
        // The first direct child that is a `Statement` is returned; null if there is none.
        return (Statement)this.findChildByClass(Statement.class);
    }

    public void accept(@NotNull PsiElementVisitor psiElementVisitor) {
        if (psiElementVisitor instanceof PhpElementVisitor) {
            ((PhpElementVisitor)psiElementVisitor).visitPhpTry(this);
        } else {
            // Non-PHP visitors go straight to `visitElement` instead of the superclass `accept`.
            psiElementVisitor.visitElement(this);
        }

    }

    @NotNull
    public Catch[] getCatchClauses() {
        // Catch clauses are matched by the CATCH element type and returned in source order; none
        // yields an empty array.
        Catch[] catchBlocks = (Catch[])this.findChildrenByType(PhpElementTypes.CATCH, Catch.class);

        return catchBlocks;
    }

    @Nullable
    public Finally getFinallyBlock() {
        // The first child satisfying the `Finally.INSTANCEOF` condition, or null when the try has
        // no finally block.
        return (Finally)PhpPsiUtil.getChildByCondition(this, Finally.INSTANCEOF);
    }
}
