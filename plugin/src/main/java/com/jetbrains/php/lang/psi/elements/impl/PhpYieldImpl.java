/*
 * Implements the PSI node for a PHP yield. Argument handling comes from StatementWithArgumentImpl,
 * and the class adds visitor dispatch, detection of the `yield from` form and a type that is
 * always empty.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpYield;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpYieldImpl extends StatementWithArgumentImpl implements PhpYield {
    public PhpYieldImpl(ASTNode astNode) {
        super(astNode);
    }

    @Override
    public void accept(@NotNull PsiElementVisitor visitor) {
        if (visitor instanceof PhpElementVisitor) {
            ((PhpElementVisitor) visitor).visitPhpYield(this);
        } else {
            visitor.visitElement(this);
        }
    }

    /** The "from" of "yield from" (an identifier right after the yield keyword); null for a plain yield. */
    @Nullable
    public static LeafPsiElement getFrom(@NotNull PhpYield yield) {
        // Looks at the sibling right after the yield keyword, skipping whitespace.
        PsiElement next = PhpPsiUtil.getNextSiblingIgnoreWhitespace(PhpPsiUtil.getChildOfType(yield, PhpTokenTypes.kwYIELD), true);
        // "from" is a plain identifier token rather than a keyword, and it is compared ignoring
        // case, so `yield FROM gen()` also matches.
        return next instanceof LeafPsiElement && PhpPsiUtil.isOfType(next, PhpTokenTypes.IDENTIFIER) && "from".equalsIgnoreCase(next.getText())
               ? (LeafPsiElement)next : null;
    }

    @NotNull
    @Override
    public PhpType getType() {
        // The type is empty whatever the operand is.
        return PhpType.EMPTY;
    }
}
