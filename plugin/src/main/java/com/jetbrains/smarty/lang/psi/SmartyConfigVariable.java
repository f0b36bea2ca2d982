/*
 * Config variable node that serves as the target of config references. Its name is the text of its
 * first child when that child is an identifier token, and an empty string otherwise; renaming
 * always throws.
 */
package com.jetbrains.smarty.lang.psi;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.smarty.lang.SmartyTokenTypes;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class SmartyConfigVariable extends SmartyCompositeElement implements PsiNamedElement
{
    public SmartyConfigVariable(@NotNull ASTNode node) {
        super(node);
    }

    public PsiElement setName(@NonNls @NotNull String name) throws IncorrectOperationException
    {
        throw new IncorrectOperationException("Not supported yet");
    }

    @Override
    @NotNull
    public String getName()
    {
        // Only the very first child counts, so whitespace or any other token in front of the
        // identifier gives an empty name.
        PsiElement id = getFirstChild();
        if (id == null) {
            return "";
        } else {
            ASTNode leaf = id.getNode();
            if (leaf != null && leaf.getElementType() == SmartyTokenTypes.IDENTIFIER) {
                return leaf.getText();
            } else {
                return "";
            }
        }
    }
}
