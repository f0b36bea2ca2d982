package com.jetbrains.php.lang.psi.elements;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.Nullable;

/**
 * PSI node for an indexing expression; both the indexed value and the index may be missing, so
 * callers must check for null.
 */
public interface ArrayAccessExpression extends PhpExpression {
    public @Nullable
    PsiElement getValue();

    public @Nullable
    ArrayIndex getIndex();

    Condition<PsiElement> INSTANCEOF = element -> element instanceof ArrayAccessExpression;

    /**
     * Whether the expression is written: the target of an assignment, directly or as the base of a
     * longer array access that is, such as $a['k'] in $a['k']['j'] = 1.
     */
    default boolean isWriteAccess() {
        PsiElement element = this;
        while (element.getParent() instanceof ArrayAccessExpression parent && parent.getValue() == element) {
            element = parent;
        }
        return element.getParent() instanceof AssignmentExpression assignment && assignment.getVariable() == element;
    }

    /**
     * The accessed value as a PHP element, as callers of the newer name read it.
     */
    default @Nullable PhpPsiElement getValue_2() {
        return getValue() instanceof PhpPsiElement value ? value : null;
    }
}
