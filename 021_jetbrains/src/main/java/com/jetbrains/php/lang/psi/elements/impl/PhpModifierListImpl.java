/*
 * PSI node for a list of PHP modifiers that adds only visitor dispatch: PHP-aware visitors go to
 * visitPhpModifierList, and all others go to visitElement.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpModifierListImpl extends PhpPsiElementImpl implements PhpModifierList {
    public PhpModifierListImpl(ASTNode node) {
        super(node);
    }

    public void accept(@NotNull PsiElementVisitor visitor) {
        if (visitor instanceof PhpElementVisitor) {
            ((PhpElementVisitor)visitor).visitPhpModifierList(this);
        } else {
            visitor.visitElement(this);
        }
    }
}
