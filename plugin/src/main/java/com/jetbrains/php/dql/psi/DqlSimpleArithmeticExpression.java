/*
 * Member-less PSI interface over DqlElement for simple arithmetic expressions.
 */
package com.jetbrains.php.dql.psi;

public interface DqlSimpleArithmeticExpression extends DqlElement {
}
