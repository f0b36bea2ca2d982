/*
 * PSI node for a PHP switch statement whose subject comes from the argument-bearing statement
 * base. accept sends PHP visitors to visitPhpSwitch, and the case accessors filter the direct
 * children.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.elements.PhpCase;
import com.jetbrains.php.lang.psi.elements.PhpSwitch;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpSwitchImpl extends StatementWithArgumentImpl implements PhpSwitch {
    public PhpSwitchImpl(ASTNode node) {
        super(node);
    }

    public void accept(@NotNull PsiElementVisitor visitor) {
        if (visitor instanceof PhpElementVisitor) {
            ((PhpElementVisitor) visitor).visitPhpSwitch(this);
        } else {
            visitor.visitElement(this);
        }
    }

    @NotNull
    public PhpCase[] getAllCases() {
        // Matches by class, so every PhpCase child counts, including the default branch whose node
        // is also cast to PhpCase.
        return findChildrenByClass(PhpCase.class);
    }

    @NotNull
    public PhpCase[] getCases() {
        // Filters by the CASE element type, which leaves out the default branch.
        return findChildrenByType(PhpElementTypes.CASE, PhpCase.class);
    }

    @Nullable
    public PhpCase getDefaultCase() {
        // Null when the switch has no default branch.
        return (PhpCase)findChildByType(PhpElementTypes.CASE_DEFAULT);
    }
}
