/*
 * Represents a PHP argument or parameter list whose entries are taken as every child element
 * except comments, returned as an array. The accept method routes PHP visitors to their dedicated
 * callback and other visitors to the generic one.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.Conditions;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ParameterListImpl extends PhpASTElementImpl implements ParameterList {
    public ParameterListImpl(ASTNode node) {
        super(node);
    }

    @Override
    @NotNull
    public PsiElement[] getParameters() {
        // Comment children are filtered out, so a comment between arguments does not appear as an
        // entry.
        List<PsiElement> list = PhpPsiUtil.getChildren(this, Conditions.not(PhpPsiUtil.PSI_COMMENT_INSTANCEOF));
        // An empty list yields the shared empty array instead of allocating a new one.
        var v = list.isEmpty() ? PsiElement.EMPTY_ARRAY : list.toArray(PsiElement.EMPTY_ARRAY);
        return v;
    }

    @Override
    public void accept(@NotNull PsiElementVisitor visitor) {
        if (visitor instanceof PhpElementVisitor) {
            ((PhpElementVisitor)visitor).visitPhpParameterList(this);
        } else {
            visitor.visitElement(this);
        }
    }
}
