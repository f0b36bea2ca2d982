/*
 * Models the PHP isset construct on top of the language-construct base. Its checked operands are
 * the child elements that are PhpExpression instances, and its type is the constant boolean type
 * whatever the operands are. Visitors are sent to visitPhpIsset when they support it.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpIsset;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpIssetImpl extends PhpLanguageConstructImpl implements PhpIsset {
    public PhpIssetImpl(ASTNode node) {
        super(node);
    }

    /**
     * A null visitor throws an IllegalArgumentException. A visitor that is not a PhpElementVisitor
     * receives visitElement instead.
     */
    public void accept(@NotNull PsiElementVisitor visitor) {
        if (visitor == null) reportNull(0);
        if (visitor instanceof PhpElementVisitor) {
            ((PhpElementVisitor) visitor).visitPhpIsset(this);
        } else {
            visitor.visitElement(this);
        }
    }

    @NotNull
    public PhpExpression[] getVariables() {
        // Collects the child elements that are PhpExpression instances, in the order they appear.
        PhpExpression[] expressions = findChildrenByClass(PhpExpression.class);
        if (expressions == null) reportNull(1);
        return expressions;
    }

    @NotNull
    public PhpType getType() {
        // The type never depends on the operands, and resolveLocalType in the base class returns
        // this same value.
        PhpType type = PhpType.BOOLEAN;
        if (type == null) reportNull(2);
        return type;
    }

    /**
     * Index 0 is the visitor argument of accept and leads to an IllegalArgumentException. Indices
     * 1 and 2 are the return values of getVariables and getType and lead to an
     * IllegalStateException.
     */
    private static void reportNull(int index) {
        String str;
        switch (index) {
            case 1:
            case 2:
                str = "@NotNull method %s.%s must not return null";
                break;
            default:
                str = "Argument for @NotNull parameter '%s' of %s.%s must not be null";
                break;
        }
        Object[] args = new Object[3];
        switch (index) {
            case 1:
            case 2:
                args[0] = "com/jetbrains/php/lang/psi/elements/impl/PhpIssetImpl";
                break;
            default:
                args[0] = "visitor";
                break;
        }
        switch (index) {
            case 1:
                args[1] = "getVariables";
                break;
            case 2:
                args[1] = "getType";
                break;
            default:
                args[1] = "com/jetbrains/php/lang/psi/elements/impl/PhpIssetImpl";
                break;
        }
        switch (index) {
            case 1:
            case 2:
                break;
            default:
                args[2] = "accept";
                break;
        }
        String message = String.format(str, args);
        switch (index) {
            case 1:
            case 2:
                throw new IllegalStateException(message);
        }
        throw new IllegalArgumentException(message);
    }
}
