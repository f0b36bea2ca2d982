/*
 * Member-less PSI interface over DqlElement for having clause nodes.
 */
package com.jetbrains.php.dql.psi;

public interface DqlHavingClause extends DqlElement {
}
