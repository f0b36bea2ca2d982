/*
 * Member-less PSI interface over DqlElement for subselect from clauses.
 */
package com.jetbrains.php.dql.psi;

public interface DqlSubselectFromClause extends DqlElement {
}
