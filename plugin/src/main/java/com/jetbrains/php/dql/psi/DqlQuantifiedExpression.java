/*
 * PSI interface for quantified expressions, adding nothing to DqlElement.
 */
package com.jetbrains.php.dql.psi;

public interface DqlQuantifiedExpression extends DqlElement {
}
