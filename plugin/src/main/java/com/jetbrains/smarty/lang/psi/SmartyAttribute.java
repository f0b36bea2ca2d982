/*
 * Smarty attribute node whose name comes from its leading children. getName skips whitespace and
 * returns the identifier text only when the first two remaining children are an identifier
 * followed by "=". getValue returns the attribute-value child, or null if there is none.
 */
package com.jetbrains.smarty.lang.psi;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.jetbrains.smarty.lang.SmartyTokenTypes;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SmartyAttribute extends SmartyCompositeElement
{
    public SmartyAttribute(@NotNull ASTNode node) {
        super(node);
    }

    @Override
    @NotNull
    public String getName()
    {
        PsiElement child = getFirstChild();
        if (child == null) {
            return "";
        }

        List<PsiElement> children = new ArrayList<>();
        // Collects every non-whitespace child in order, although only the first two are examined
        // below.
        while (child != null) {
            if (!(child instanceof PsiWhiteSpace)) {
                children.add(child);
            }
            child = child.getNextSibling();
        }

        // The name is only present in the form "identifier = value"
        if (children.size() >= 2) {
            ASTNode leaf = children.get(0).getNode();
            ASTNode sep = children.get(1).getNode();
            if (leaf == null || leaf.getElementType() != SmartyTokenTypes.IDENTIFIER ||
                    sep == null || sep.getElementType() != SmartyTokenTypes.EQ) {
                return "";
            }

            String text = leaf.getText();
            if (text != null) {
                return text;
            }

            return "";
        }

        return "";
    }

    @Nullable
    public PsiElement getValue() {
        return findChildByType(SmartyCompositeElementTypes.ATTRIBUTE_VALUE);
    }
}
