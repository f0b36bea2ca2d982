/*
 * PSI interface for comparison operator nodes, adding nothing to DqlElement.
 */
package com.jetbrains.php.dql.psi;

public interface DqlComparisonOperator extends DqlElement {
}
