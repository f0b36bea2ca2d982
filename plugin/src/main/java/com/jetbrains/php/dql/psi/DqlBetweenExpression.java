/*
 * PSI interface for between expression nodes, adding nothing to DqlElement.
 */
package com.jetbrains.php.dql.psi;

public interface DqlBetweenExpression extends DqlElement {
}
