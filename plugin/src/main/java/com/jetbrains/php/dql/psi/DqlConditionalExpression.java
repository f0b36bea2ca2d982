/*
 * Member-less PSI interface over DqlElement for conditional expression nodes.
 */
package com.jetbrains.php.dql.psi;

public interface DqlConditionalExpression extends DqlElement {
}
