/*
 * PSI interface for instance of expressions, adding nothing to DqlElement.
 */
package com.jetbrains.php.dql.psi;

public interface DqlInstanceOfExpression extends DqlElement {
}
