/*
 * PSI interface for case expression nodes, adding nothing to DqlElement.
 */
package com.jetbrains.php.dql.psi;

public interface DqlCaseExpression extends DqlElement {
}
