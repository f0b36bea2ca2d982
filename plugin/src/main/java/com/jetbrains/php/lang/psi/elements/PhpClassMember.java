/*
 * Named, modifier-carrying member whose containing class may be null.
 */
package com.jetbrains.php.lang.psi.elements;

import org.jetbrains.annotations.Nullable;

public interface PhpClassMember extends PhpNamedElement, PhpElementWithModifier {
    public @Nullable
    PhpClass getContainingClass();
}
