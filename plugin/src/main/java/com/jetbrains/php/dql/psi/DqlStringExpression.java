/*
 * Member-less PSI interface over DqlElement for string expression nodes.
 */
package com.jetbrains.php.dql.psi;

public interface DqlStringExpression extends DqlElement {
}
