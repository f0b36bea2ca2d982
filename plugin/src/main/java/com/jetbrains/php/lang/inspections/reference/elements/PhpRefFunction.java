package com.jetbrains.php.lang.inspections.reference.elements;

/** A function of the PHP reference graph. */
public interface PhpRefFunction extends PhpRefElement {
}
