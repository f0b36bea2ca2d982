package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpYield;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PSI element for a PHP yield; its argument is handled by the shared statement-with-argument base.
 */
public class PhpYieldImpl extends StatementWithArgumentImpl implements PhpYield {
    public PhpYieldImpl(ASTNode astNode) {
        super(astNode);
    }

    /**
     * The "from" of a "yield from", which the lexer gives as a plain name right after the yield
     * keyword; null for a plain yield.
     */
    @Nullable
    public static PsiElement getFrom(@NotNull PhpYield yield) {
        PsiElement keyword = PhpPsiUtil.getChildOfType(yield, PhpTokenTypes.kwYIELD);
        PsiElement next = keyword != null ? PhpPsiUtil.getNextSiblingIgnoreWhitespace(keyword, true) : null;
        return PhpPsiUtil.isOfType(next, PhpTokenTypes.IDENTIFIER) && "from".equalsIgnoreCase(next.getText()) ? next : null;
    }

    @Override
    public void accept(@NotNull PsiElementVisitor visitor) {
        if (visitor instanceof PhpElementVisitor) {
            ((PhpElementVisitor) visitor).visitPhpYield(this);
        } else {
            visitor.visitElement(this);
        }
    }

    @NotNull
    @Override
    public PhpType getType() {
        // No type is inferred for yield here: the empty type is always returned, not void.
        return PhpType.EMPTY;
    }
}
