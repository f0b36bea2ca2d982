package com.jetbrains.php.lang.psi.elements;

/**
 * Reference to a class field that is both a member reference and a read or write access.
 */
public interface FieldReference extends MemberReference, RWAccess {
}
