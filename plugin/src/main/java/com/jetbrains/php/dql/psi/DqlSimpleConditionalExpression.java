/*
 * PSI interface for simple conditional expressions, adding nothing to DqlElement.
 */
package com.jetbrains.php.dql.psi;

public interface DqlSimpleConditionalExpression extends DqlElement {
}
