package com.jetbrains.php.lang.psi.resolve.types;

/**
 * Marks a type provider whose signatures are intermediate: they stand for a type that is only worked out when the
 * signature is completed (for example from a parameter passed at the call).
 */
public interface PhpIntermediateTypeProvider {
}
