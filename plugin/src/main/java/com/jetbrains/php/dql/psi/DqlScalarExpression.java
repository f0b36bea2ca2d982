/*
 * PSI interface for scalar expression nodes, adding nothing to DqlElement.
 */
package com.jetbrains.php.dql.psi;

public interface DqlScalarExpression extends DqlElement {
}
