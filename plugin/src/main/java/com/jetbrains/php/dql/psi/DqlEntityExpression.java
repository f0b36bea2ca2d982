/*
 * Member-less PSI interface over DqlElement for entity expression nodes.
 */
package com.jetbrains.php.dql.psi;

public interface DqlEntityExpression extends DqlElement {
}
