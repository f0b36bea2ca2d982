/*
 * PSI interface for simple select expressions, adding nothing to DqlElement.
 */
package com.jetbrains.php.dql.psi;

public interface DqlSimpleSelectExpression extends DqlElement {
}
