/*
 * PSI interface for null if expressions, adding nothing to DqlElement.
 */
package com.jetbrains.php.dql.psi;

public interface DqlNullIfExpression extends DqlElement {
}
