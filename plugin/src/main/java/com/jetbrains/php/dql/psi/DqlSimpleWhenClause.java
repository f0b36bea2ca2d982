/*
 * PSI interface for simple when clauses; declares no members.
 */
package com.jetbrains.php.dql.psi;

public interface DqlSimpleWhenClause extends DqlElement {
}
