package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;
import com.intellij.openapi.util.Condition;
/**
 * Reference to a class field that is both a member reference and a read or write access.
 */
public interface FieldReference extends MemberReference, RWAccess {

    Condition<PsiElement> INSTANCEOF = element -> element instanceof FieldReference;

    /**
     * Whether the reference names a class constant rather than a field.
     */
    boolean isConstant();
}
