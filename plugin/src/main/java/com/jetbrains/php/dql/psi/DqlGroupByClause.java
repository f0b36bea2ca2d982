/*
 * PSI interface for group by clause nodes; declares no members.
 */
package com.jetbrains.php.dql.psi;

public interface DqlGroupByClause extends DqlElement {
}
