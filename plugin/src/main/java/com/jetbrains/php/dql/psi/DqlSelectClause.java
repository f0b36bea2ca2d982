/*
 * Member-less PSI interface over DqlElement for select clause nodes.
 */
package com.jetbrains.php.dql.psi;

public interface DqlSelectClause extends DqlElement {
}
