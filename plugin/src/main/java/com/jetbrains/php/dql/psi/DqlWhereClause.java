/*
 * Member-less PSI interface over DqlElement for where clause nodes.
 */
package com.jetbrains.php.dql.psi;

public interface DqlWhereClause extends DqlElement {
}
