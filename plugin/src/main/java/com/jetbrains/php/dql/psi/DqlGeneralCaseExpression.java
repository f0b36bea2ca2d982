/*
 * Member-less PSI interface over DqlElement for general case expressions.
 */
package com.jetbrains.php.dql.psi;

public interface DqlGeneralCaseExpression extends DqlElement {
}
