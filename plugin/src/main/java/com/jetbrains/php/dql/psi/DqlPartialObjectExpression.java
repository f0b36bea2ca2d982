/*
 * Member-less PSI interface over DqlElement for partial object expressions.
 */
package com.jetbrains.php.dql.psi;

public interface DqlPartialObjectExpression extends DqlElement {
}
