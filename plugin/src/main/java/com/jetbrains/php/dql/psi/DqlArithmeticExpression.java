/*
 * Member-less PSI interface over DqlElement for arithmetic expression nodes.
 */
package com.jetbrains.php.dql.psi;

public interface DqlArithmeticExpression extends DqlElement {
}
