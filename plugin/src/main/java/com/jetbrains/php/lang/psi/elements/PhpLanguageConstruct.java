package com.jetbrains.php.lang.psi.elements;

/**
 * A language construct that looks like a call, such as isset, empty or unset.
 */
public interface PhpLanguageConstruct extends PhpReference, PhpExpression, ParameterListOwner {
}
