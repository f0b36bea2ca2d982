/*
 * PSI interface for simple select clauses; declares no members.
 */
package com.jetbrains.php.dql.psi;

public interface DqlSimpleSelectClause extends DqlElement {
}
