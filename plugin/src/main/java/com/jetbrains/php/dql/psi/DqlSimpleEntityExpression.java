/*
 * Member-less PSI interface over DqlElement for simple entity expressions.
 */
package com.jetbrains.php.dql.psi;

public interface DqlSimpleEntityExpression extends DqlElement {
}
