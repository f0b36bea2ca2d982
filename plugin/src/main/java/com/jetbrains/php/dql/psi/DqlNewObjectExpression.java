/*
 * PSI interface for new object expressions, adding nothing to DqlElement.
 */
package com.jetbrains.php.dql.psi;

public interface DqlNewObjectExpression extends DqlElement {
}
