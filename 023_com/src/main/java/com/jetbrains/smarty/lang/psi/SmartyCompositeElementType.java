/*
 * Element type for composite Smarty nodes. createCompositeNode builds a plain CompositeElement
 * tagged with this type, and createPsiElement wraps any such node in a SmartyCompositeElement, so
 * every type declared this way gets the same generic PSI class.
 */
package com.jetbrains.smarty.lang.psi;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.tree.CompositeElement;
import com.intellij.psi.tree.ICompositeElementType;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.smarty.SmartyLanguage;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class SmartyCompositeElementType extends IElementType implements ICompositeElementType {
    public SmartyCompositeElementType(@NotNull @NonNls String debugName) {
        super(debugName, SmartyLanguage.INSTANCE);
    }

    public PsiElement createPsiElement(ASTNode node) {
        return new SmartyCompositeElement(node);
    }

    @NotNull
    public ASTNode createCompositeNode() {
        CompositeElement element = new CompositeElement(this);
        return element;
    }
}
