/*
 * Implements the PSI node for PHP `unset(...)`. Its type is always void, and its arguments are the
 * direct children that are PhpPsiElements.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpUnset;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpUnsetImpl extends PhpLanguageConstructImpl implements PhpUnset {
    public PhpUnsetImpl(ASTNode astNode) {
        super(astNode);
    }

    @Override
    public void accept(@NotNull PsiElementVisitor visitor) {
        if (visitor instanceof PhpElementVisitor) {
            ((PhpElementVisitor) visitor).visitPhpUnset(this);
        } else {
            visitor.visitElement(this);
        }
    }

    @NotNull
    @Override
    public PhpType getType() {
        return PhpType.VOID;
    }

    @NotNull
    @Override
    public PhpPsiElement[] getArguments() {
        // Only direct children are collected, so nested elements inside an argument are not
        // returned separately; the array is empty when there are no arguments.
        return findChildrenByClass(PhpPsiElement.class);
    }
}
