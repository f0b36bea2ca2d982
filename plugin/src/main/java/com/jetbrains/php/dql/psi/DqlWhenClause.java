/*
 * PSI interface for when clause nodes, adding nothing to DqlElement.
 */
package com.jetbrains.php.dql.psi;

public interface DqlWhenClause extends DqlElement {
}
