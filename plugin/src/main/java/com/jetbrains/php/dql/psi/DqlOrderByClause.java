/*
 * Member-less PSI interface over DqlElement for order by clauses.
 */
package com.jetbrains.php.dql.psi;

public interface DqlOrderByClause extends DqlElement {
}
