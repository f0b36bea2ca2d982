package com.jetbrains.php.lang.psi.elements;

/**
 * Index part of an array access, treated as a reference.
 */
public interface ArrayIndex extends PhpReference {
}
