/*
 * PSI node for a PHP exit construct. Its type is always VOID, its argument is the first PSI child,
 * and PHP-aware visitors are sent to visitPhpExit while others get visitElement.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.lang.psi.elements.PhpExit;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpExitImpl extends PhpPsiElementImpl implements PhpExit {
    public PhpExitImpl(ASTNode node) {
        super(node);
    }

    public void accept(@NotNull PsiElementVisitor visitor) {
        if (visitor instanceof PhpElementVisitor) {
            ((PhpElementVisitor)visitor).visitPhpExit(this);
        } else {
            visitor.visitElement(this);
        }
    }

    @NotNull
    public PhpType getType() {
        return PhpType.VOID;
    }

    /**
     * Takes the first PhpPsiElement child as the argument with no check of its kind.
     */
    public PhpPsiElement getArgument() {
        return getFirstPsiChild();
    }
}
