/*
 * PSI interface for update clause nodes, adding nothing to DqlElement.
 */
package com.jetbrains.php.dql.psi;

public interface DqlUpdateClause extends DqlElement {
}
