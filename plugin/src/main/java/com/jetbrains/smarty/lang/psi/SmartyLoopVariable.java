/*
 * Defines a loop variable's PSI element, whose name is its full text and whose name identifier is
 * its IDENTIFIER child token. Renaming through setName is refused by throwing.
 */
package com.jetbrains.smarty.lang.psi;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNameIdentifierOwner;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.smarty.lang.SmartyTokenTypes;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class SmartyLoopVariable extends ASTWrapperPsiElement implements PsiNameIdentifierOwner {
    public SmartyLoopVariable(@NotNull final ASTNode node) {
        super(node);
    }

    @Override
    @NotNull
    public String getName() {
        final String text = getText();
        // Falls back to an empty string so that getName keeps its @NotNull contract.
        return text != null ? text : "";
    }

    public PsiElement getNameIdentifier() {
        // Returns null when the element has no IDENTIFIER child token.
        return findChildByType(SmartyTokenTypes.IDENTIFIER);
    }

    public PsiElement setName(@NonNls @NotNull final String newName) throws IncorrectOperationException {
        throw new IncorrectOperationException();
    }

    @Override
    public String toString() {
        return getNode().getElementType().toString();
    }
}
