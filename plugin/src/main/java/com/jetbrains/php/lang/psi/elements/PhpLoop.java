package com.jetbrains.php.lang.psi.elements;

/**
 * A loop statement: for, foreach, while or do-while.
 */
public interface PhpLoop extends Statement {
}
