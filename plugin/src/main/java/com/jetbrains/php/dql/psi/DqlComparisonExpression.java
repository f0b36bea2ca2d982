/*
 * PSI interface for comparison expression nodes; declares no members.
 */
package com.jetbrains.php.dql.psi;

public interface DqlComparisonExpression extends DqlElement {
}
