package com.jetbrains.php.lang.inspections.reference.elements;

/** A global constant of the PHP reference graph. */
public interface PhpRefConstant extends PhpRefElement {
}
