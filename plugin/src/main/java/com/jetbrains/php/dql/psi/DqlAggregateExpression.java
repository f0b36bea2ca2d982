/*
 * PSI interface for aggregate expression nodes, adding nothing to DqlElement.
 */
package com.jetbrains.php.dql.psi;

public interface DqlAggregateExpression extends DqlElement {
}
