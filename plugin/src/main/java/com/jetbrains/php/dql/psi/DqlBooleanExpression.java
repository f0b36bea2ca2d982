/*
 * Member-less PSI interface over DqlElement for boolean expression nodes.
 */
package com.jetbrains.php.dql.psi;

public interface DqlBooleanExpression extends DqlElement {
}
