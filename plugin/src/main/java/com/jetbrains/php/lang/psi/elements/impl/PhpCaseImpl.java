/*
 * Wraps a parsed syntax-tree node as a PHP case element, inheriting control-statement behavior and
 * adding double dispatch for visitors.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.lang.psi.elements.PhpCase;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpCaseImpl extends ControlStatementImpl implements PhpCase {
    public PhpCaseImpl(ASTNode node) {
        super(node);
    }

    public void accept(@NotNull PsiElementVisitor visitor) {
        // PHP-aware visitors get the case-specific callback, and any other visitor falls back to
        // the generic element callback.
        if (visitor instanceof PhpElementVisitor) ((PhpElementVisitor) visitor).visitPhpCase(this);
        else visitor.visitElement(this);
    }
}
